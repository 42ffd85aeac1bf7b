/*
 * Stand-in for AppLovin MAX's interstitial (an ad service). It loads what StandInAdNetwork
 * serves; showing a loaded ad displays it, pays its revenue and hides it, as if the viewer closed
 * it. A destroyed ad calls nothing back.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private StandInAdNetwork.Ad loadedAd;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        long start = SystemClock.uptimeMillis();
        StandInAdNetwork.later(() -> {
            if (destroyed) return;
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            loadedAd = StandInAdNetwork.fill(adUnitId, MaxAdFormat.INTERSTITIAL);
            if (loadedAd == null) {
                listener.onAdLoadFailed(adUnitId, StandInAdNetwork.error(adUnitId, 204, "No Fill", start));
            } else {
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    /**
     * The activity and customData are never used and nothing is put on screen, while the MAX SDK
     * shows the ad full screen over the activity it is given.
     */
    public void showAd(String placement, String customData, Activity activity) {
        long start = SystemClock.uptimeMillis();
        StandInAdNetwork.later(() -> {
            if (destroyed) return;
            if (loadedAd == null) {
                StandInAdNetwork.Ad none = new StandInAdNetwork.Ad(adUnitId, MaxAdFormat.INTERSTITIAL, null, null, 0, placement);
                listener.onAdDisplayFailed(none, StandInAdNetwork.error(adUnitId, -1, "No ad loaded", start));
                return;
            }
            StandInAdNetwork.Ad shown = loadedAd.as(MaxAdFormat.INTERSTITIAL, placement);
            loadedAd = null;
            listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
