/*
 * Stand-in for AppLovin MAX's ad (an ad service): what a fill or a shown ad reports.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    double getRevenue();

    String getPlacement();

    MaxAdWaterfallInfo getWaterfall();

    String getNetworkPlacement();

    String getCreativeId();
}
