/*
 * Stand-in for the AppLovin SDK (an ad service), which MAX hands to its adapters.
 */
package com.applovin.sdk;

public class AppLovinSdk {
}
