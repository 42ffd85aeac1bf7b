/*
 * Holds one ready interstitial. Show and destroy calls match its unit and cacheTime to pick this
 * entry.
 */
package com.zenvano.max.mediation.library;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * A ready interstitial: the object that loaded it, the ad it loaded and the time it was cached.
 */
class KiwiMaxInterstitialAd {
    MaxInterstitialAd maxInterstitialAd;
    MaxAd maxAd;
    long cacheTime;
}
