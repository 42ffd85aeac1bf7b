/*
 * Stand-in for SafeDK's bridge, which the ad SDK's build tooling puts into the app: it destroys
 * the view it is given, and does nothing for null.
 */
package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;

public class SpecialsBridge {
    public static void maxAdViewDestroy(MaxAdView adView) {
        if (adView != null) {
            adView.destroy();
        }
    }
}
