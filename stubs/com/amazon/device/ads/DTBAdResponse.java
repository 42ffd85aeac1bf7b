/*
 * Stand-in for Amazon's APS bid, which the caller only hands on to MAX.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
