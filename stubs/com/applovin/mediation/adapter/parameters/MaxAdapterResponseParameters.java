/*
 * Stand-in for AppLovin MAX's adapter request parameters, which MAX hands to the adapter.
 */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();
}
