/*
 * Stand-in for AppLovin MAX's error (an ad service).
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();

    long getRequestLatencyMillis();

    MaxAdWaterfallInfo getWaterfall();
}
