/*
 * Stand-in for AppLovin MAX's waterfall of an ad or an error: its name.
 */
package com.applovin.mediation;

public interface MaxAdWaterfallInfo {
    String getName();
}
