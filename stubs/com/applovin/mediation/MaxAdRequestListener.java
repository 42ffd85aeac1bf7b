/*
 * Stand-in for AppLovin MAX's request listener: told the ad unit id when a load starts.
 */
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
