/*
 * Keeps one shared manager that loads MAX interstitials, holds loaded ones until shown, and reuses
 * spent ad objects. requestInterstitialAds takes a pooled object or builds a new one with
 * listeners, sometimes after an Amazon bid, and records it as the loading object for its unit.
 * When an ad loads, onAdLoaded files it in the ready list under its unit id and a millisecond
 * cache time, and sends that time to Unity. Unity passes the unit id and time back to
 * showInterstitialAds or destroyInterstitial. Hiding, display failure and load failure return the
 * object to a per-unit pool capped at three.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.zenvano.utils.KiwiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Kiwi interstitial ads manager
 */
public class KiwiInterstitialAdsManager {

    private static final String TAG = "KiwiAdsInter";
    /**
     * Created eagerly when the class loads, so every getInstance call shares the same lists and
     * maps.
     */
    private static final KiwiInterstitialAdsManager ourInstance = new KiwiInterstitialAdsManager();


    // Ad list
    private final List<KiwiMaxInterstitialAd> interstitialAdsList = new ArrayList<>();
    /**
     * Pool of idle ad objects per unit id, taken first-in first-out by requestInterstitialAds so
     * their listeners and load can be reused.
     */
    private final HashMap<String, List<MaxInterstitialAd>> maxAdCacheMap = new HashMap<>();
    /**
     * At most one entry per unit id, so a second request for the same unit replaces the first in
     * this map.
     */
    private final HashMap<String, MaxInterstitialAd> loadingAdsMap = new HashMap<>();

    static KiwiInterstitialAdsManager getInstance() {
        return ourInstance;
    }

    private void cacheAd(MaxInterstitialAd ad) {
        String adUnitId = ad.getAdUnitId();
        if (!maxAdCacheMap.containsKey(adUnitId)) {
            maxAdCacheMap.put(adUnitId, new ArrayList<>());
        }
        // Caps the pool at three objects per unit: with three already held, a fourth is destroyed
        // instead of added.
        if (Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size() < 3) {
            Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).add(ad);
            KiwiMaxAdsManager.log(TAG, "add object to cache: " + adUnitId + ", cache size: " + Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size());
        } else {
            ad.destroy();
        }
    }

    /**
     * 缓存插屏广告信息
     */
    private boolean cacheAdInfo(MaxInterstitialAd maxInterstitialAd, MaxAd maxAd, long cacheTime) {
        // filter ironsource duplicate ads
        String newNetwork = maxAd.getNetworkName();
        String newNetworkPlacement = maxAd.getNetworkPlacement();
        // ironSource ads are rejected when a ready ad already has the same network and network
        // placement, so two entries from one placement never sit in the list.
        if (!KiwiUtils.isNullOrEmpty(newNetwork) && !KiwiUtils.isNullOrEmpty(newNetworkPlacement) && newNetwork.equals("ironSource")) {
            for (KiwiMaxInterstitialAd cacheInterstitialAd : interstitialAdsList) {
                MaxAd cacheMaxAd = cacheInterstitialAd.maxAd;
                String cacheNetwork = cacheMaxAd.getNetworkName();
                String cacheNetworkPlacement = cacheMaxAd.getNetworkPlacement();
                if (newNetwork.equals(cacheNetwork) && newNetworkPlacement.equals(cacheNetworkPlacement)) {
                    KiwiMaxAdsManager.log(TAG, "cacheAdInfo failed as ironSource");
                    // The rejected object goes back to the pool, so it is reused or destroyed.
                    cacheAd(maxInterstitialAd);
                    // A false result still lets onAdLoaded send the loaded event, with isCached
                    // false, but nothing is added to the ready list for that cache time.
                    return false;
                }
            }
        }

        // Filter duplicates
        for (KiwiMaxInterstitialAd cacheInterstitialAd : interstitialAdsList) {
            // Ads with equal hash codes count as the same ad, whose object the ready entry already
            // holds, so it is not pooled here. It is reported as loaded with isCached false.
            if (cacheInterstitialAd.maxAd.hashCode() == maxAd.hashCode()) {
                KiwiMaxAdsManager.log(TAG, "cacheAdInfo failed");
                return false;
            }
        }

        KiwiMaxAdsManager.log(TAG, "cacheAdInfo success");
        // The unit id and cacheTime pair stored here is the key that showInterstitialAds and
        // destroyInterstitial match on.
        KiwiMaxInterstitialAd cacheInterstitialAd = new KiwiMaxInterstitialAd();
        cacheInterstitialAd.maxInterstitialAd = maxInterstitialAd;
        cacheInterstitialAd.maxAd = maxAd;
        cacheInterstitialAd.cacheTime = cacheTime;
        interstitialAdsList.add(cacheInterstitialAd);
        return true;
    }

    /**
     * Removes and destroys every ready entry matching both unit id and cache time, so the object
     * is not pooled; the iterator allows removal while looping.
     */
    public void destroyInterstitial(String adUnitId, long cacheTime) {
        Iterator<KiwiMaxInterstitialAd> it = interstitialAdsList.iterator();
        while (it.hasNext()) {
            KiwiMaxInterstitialAd cacheInterstitialAd = it.next();
            if (cacheInterstitialAd.cacheTime == cacheTime && cacheInterstitialAd.maxInterstitialAd.getAdUnitId().equals(adUnitId)) {
                it.remove();
                cacheInterstitialAd.maxInterstitialAd.destroy();
            }
        }
    }

    /**
     * Destroys only the object currently recorded for the unit; if nothing is recorded, it only
     * logs.
     */
    public void destroyLoadingInterstitial(String adUnitId) {
        if (loadingAdsMap.containsKey(adUnitId)) {
            Objects.requireNonNull(loadingAdsMap.get(adUnitId)).destroy();
            loadingAdsMap.remove(adUnitId);
            KiwiMaxAdsManager.log(TAG, "destroy the loading ad " + adUnitId);
        } else {
            KiwiMaxAdsManager.log(TAG, "can not find the loading ad " + adUnitId);
        }
    }

    /**
     * True when any unit has a ready ad, not just the one about to be shown.
     */
    public boolean isInterstitialAdsReady() {
        return !interstitialAdsList.isEmpty();
    }

    public void requestInterstitialAds(Activity activity, String adUnitId, String amazonSlotId) {
        KiwiMaxAdsManager.log(TAG, "requestInterstitialAds");
        KiwiMaxAdsManager.log(TAG, "createInterstitial " + adUnitId);

        // Check cache ads
        MaxInterstitialAd maxInterstitialAd;
        // A pooled object keeps the listeners it was built with, so its callbacks still pool and
        // report it; reloading it this way skips the Amazon bid.
        if (maxAdCacheMap.containsKey(adUnitId) && Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size() > 0) {
            KiwiMaxAdsManager.log(TAG, "object from cache " + adUnitId);
            maxInterstitialAd = Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).get(0);
            Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).remove(0);
            maxInterstitialAd.loadAd();
        } else {
            // The application context is used, so the ad object does not hold on to the activity.
            maxInterstitialAd = new MaxInterstitialAd(adUnitId, activity.getApplicationContext());
            maxInterstitialAd.setRequestListener(s -> KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdRequestStarted: %s", s)));
            maxInterstitialAd.setRevenueListener(ad-> {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                        "onAdRevenuePaid: id-%s, revenue-%f, network-%s",
                        ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(ad));
            });
            maxInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdClicked(MaxAd maxAd) {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                            "onAdClicked: id-%s, revenue-%f, network-%s",
                            maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName()));
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdClickedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                            "onAdDisplayed: id-%s, revenue-%f, network-%s",
                            maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName()));
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                            "onAdHidden: id-%s, revenue-%f, network-%s",
                            maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName()));
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdHiddenEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
                    // After the user closes the ad, its object goes back to the pool, or is
                    // destroyed if the pool is full.
                    cacheAd(maxInterstitialAd);
                }

                @Override
                public void onAdLoadFailed(String failedUnitId, MaxError error) {
                    KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, waterfall-%s",
                            failedUnitId, error.getCode(), error.getMessage(), error.getWaterfall() != null ? error.getWaterfall().getName() : ""));
                    cacheAd(maxInterstitialAd);
                    // Clears the loading entry by unit id, so a later request for that unit can
                    // register a fresh loading object.
                    loadingAdsMap.remove(adUnitId);
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdLoadFailedEvent", failedUnitId, KiwiMaxAdsManager.maxErrorToJson(error));
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                            "onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s",
                            maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), error.getMessage()));
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayFailedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd), KiwiMaxAdsManager.maxErrorToJson(error));
                    cacheAd(maxInterstitialAd);
                }

                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                            "onAdLoaded: id-%s, revenue-%f, network-%s, waterfall-%s",
                            maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), maxAd.getWaterfall().getName()));
                    // Wall-clock milliseconds taken at load time become the handle Unity must pass
                    // back to show or destroy this ad.
                    long cacheTime = System.currentTimeMillis();
                    // Returns false when the ironSource or hash-code checks reject the ad, and the
                    // result is sent to Unity as isCached.
                    boolean isCached = cacheAdInfo(maxInterstitialAd, maxAd, cacheTime);
                    loadingAdsMap.remove(adUnitId);
                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiInterstitialMaxAdLoadedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd, cacheTime, isCached));
                }
            });

            // With no Amazon slot, MAX loads at once; otherwise the Amazon request runs first, and
            // either callback puts its result or error into local extra parameters before calling
            // loadAd, so a MAX load happens in both outcomes.
            if (KiwiUtils.isNullOrEmpty(amazonSlotId)) {
                maxInterstitialAd.loadAd();
            } else {
                KiwiMaxAdsManager.log(TAG, "Lod Amazon interstitial ad");
                // Using Amazon as a mediation partner
                DTBAdRequest amazonAdLoad = new DTBAdRequest();
                amazonAdLoad.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlotId));
                amazonAdLoad.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        KiwiMaxAdsManager.log(TAG, "Oops Amazon interstitial ad load has failed: " + adError.getMessage());
                        maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                        maxInterstitialAd.loadAd();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        KiwiMaxAdsManager.log(TAG, "Amazon interstitial ad load success");
                        maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        maxInterstitialAd.loadAd();
                    }
                });
            }
        }

        // Runs for both pooled and new objects, and the object is recorded before any load
        // callback can remove it.
        loadingAdsMap.put(adUnitId, maxInterstitialAd);
    }

    /**
     * Shows only the entry matching both unit id and cache time; if none matches, nothing is shown
     * and no event is sent.
     */
    public void showInterstitialAds(String adUnitId, long cacheTime, String placement, String customData) {
        if (isInterstitialAdsReady()) {
            KiwiMaxAdsManager.log(TAG, "showInterstitialAds " + interstitialAdsList.size());
            // Each entry checked before the match is logged, so the log lists the ready ads in
            // insertion order.
            for (KiwiMaxInterstitialAd cacheInterstitialAd : interstitialAdsList) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,
                        "showInterstitialAds: id-%s, revenue-%f, network-%s, networkPlacement-%s, creativeId-%s",
                        cacheInterstitialAd.maxAd.getAdUnitId(), cacheInterstitialAd.maxAd.getRevenue(),
                        cacheInterstitialAd.maxAd.getNetworkName(), cacheInterstitialAd.maxAd.getNetworkPlacement(),
                        cacheInterstitialAd.maxAd.getCreativeId()));
                if (cacheInterstitialAd.cacheTime == cacheTime && cacheInterstitialAd.maxInterstitialAd.getAdUnitId().equals(adUnitId)) {
                    cacheInterstitialAd.maxInterstitialAd.showAd(placement, customData, KiwiUtils.getActivity());
                    // Removing inside the for-each is followed at once by break, which keeps the
                    // iterator from being used after the change; the object is pooled later, by
                    // the hidden or display-failed callback.
                    interstitialAdsList.remove(cacheInterstitialAd);
                    break;
                }
            }
        }
    }
}
