/*
 * Stand-in for AppLovin MAX's banner view (an ad service). It loads what StandInAdNetwork serves
 * and pays the revenue of each ad it loads; extra parameters, custom data and auto refresh are
 * only kept. A destroyed view calls nothing back.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends View {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String customData;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCustomData() {
        return customData;
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void loadAd() {
        long start = SystemClock.uptimeMillis();
        StandInAdNetwork.later(() -> {
            if (destroyed) return;
            StandInAdNetwork.Ad ad = StandInAdNetwork.fill(adUnitId, format);
            if (ad == null) {
                listener.onAdLoadFailed(adUnitId, StandInAdNetwork.error(adUnitId, 204, "No Fill", start));
                return;
            }
            listener.onAdLoaded(ad);
            // Revenue is paid as soon as the ad loads, with nothing shown; the MAX SDK reports
            // revenue when an ad makes an impression.
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
