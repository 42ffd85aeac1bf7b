/*
 * Drives one MAX banner ad for the app through a shared instance. createBanner builds the
 * MaxAdView once, chooses the leaderboard format on tablets, hands the view to a
 * BannerLayoutHelper for placement and loads an ad. When a slot id is given it first fetches an
 * Amazon bid and passes the response or error to MAX as a local extra parameter. hideBanner,
 * showBanner, destroy and setCustomData post their work to the UI thread through the helper, which
 * drops it when no valid activity exists. Ad and revenue callbacks are logged and forwarded to
 * Unity as named events with JSON payloads.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvano.utils.KiwiUtils;

import java.util.Locale;

public class KiwiBannerAdsManager {
    private final static String TAG = "KiwiAdsBanner";
    /**
     * Set false when a view is built and true once destroy has torn it down; loadMaxAd checks it.
     */
    private boolean isDestroyed;
    private final BannerLayoutHelper layoutHelper = new BannerLayoutHelper();
    /**
     * Package-private access to the eagerly created single instance, which holds all banner state.
     */
    static KiwiBannerAdsManager getInstance() {
        return ourInstance;
    }

    private static final KiwiBannerAdsManager ourInstance = new KiwiBannerAdsManager();

    /**
     * The current banner view, null before createBanner and after destroy; each public method
     * other than destroy checks it first.
     */
    private MaxAdView adView;

    /**
     * Builds and loads the banner only when none exists, so a call while a view is held changes
     * nothing, including the margins and position passed in. An empty ad unit id is logged and
     * ignored.
     */
    public void createBanner(Activity activity, String adUnitId, String amazonSlotId,int positionCode, String marginValues) {
        if (KiwiUtils.isNullOrEmpty(adUnitId)) {
            KiwiMaxAdsManager.log(TAG,"banner ad unit id is null");
            return;
        }

        if (adView==null) {
            layoutHelper.setMargins(marginValues);
            // Tablets get the LEADER format and phones get BANNER; the size derived from the
            // format drives both the layout and the Amazon request.
            MaxAdFormat adFormat = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
            adView = new MaxAdView(adUnitId, adFormat, activity);
            isDestroyed = false;
            adView.setRevenueListener(revenueListener);
            adView.setListener(maxAdListener);
            AdSize adSize = KiwiUtils.transformAdSize(adFormat);

            // Placement is queued for the UI thread, and the view stays GONE until showBanner
            // attaches it.
            layoutHelper.runOnUiThread(() -> layoutHelper.preparedView(adView, adSize.getWidth(), adSize.getHeight(), positionCode));

            // With an Amazon slot, the MAX load waits for the bid callback; success and failure
            // both go on to load, differing only in the extra's key and value.
            if (!TextUtils.isEmpty(amazonSlotId)) {
                KiwiMaxAdsManager.log(TAG, "load amazon banner: "+amazonSlotId );
                DTBAdSize adSizeAmazon = new DTBAdSize(adSize.getWidth(), adSize.getHeight(), amazonSlotId);
                loadApsBid(adSizeAmazon, new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner fail. "+adError.getCode() + " " + adError.getMessage());
                        loadMaxAd("amazon_ad_error", adError);
                    }

                    @Override
                    public void onSuccess(DTBAdResponse response) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner success");
                        loadMaxAd("amazon_ad_response", response);
                    }
                });
            } else {
                adView.loadAd();
            }
        }
    }

    /**
     * Requests one Amazon bid for the given size; the result arrives only through the callback.
     */
    private void loadApsBid(DTBAdSize size, DTBAdCallback callback) {
        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(size);
        loader.loadAd(callback);
    }

    private void loadMaxAd(String slotKey, Object slotData) {
        // A bid callback can arrive after destroy has nulled adView, so loading is skipped once
        // destroyed, until createBanner builds a new view.
        if (isDestroyed) {
            KiwiMaxAdsManager.log(TAG, "Ad is destroyed");
            return;
        }
        // The bid response or error is attached under its own key before the load starts.
        adView.setLocalExtraParameter(slotKey, slotData);
        adView.loadAd();
    }

    public void hideBanner() {
        if (adView != null){
            // Hiding detaches the view and stops auto refresh; showBanner reverses both, in the
            // same order. The task keeps the view checked here, since a destroy queued before it
            // nulls the field.
            MaxAdView view = adView;
            layoutHelper.runOnUiThread(() -> {
                layoutHelper.detachWindow();
                view.stopAutoRefresh();
            });
        }
    }

    public void showBanner() {
        if (adView != null) {
            // Captured for the same reason as in hideBanner; attaching comes before auto refresh
            // restarts.
            MaxAdView view = adView;
            layoutHelper.runOnUiThread(() -> {
                layoutHelper.attachWindow();
                view.startAutoRefresh();
            });
        }
    }

    /**
     * The helper first detaches the view and drops its layout listener, then the MAX view is
     * destroyed and the flag is set so late bid callbacks skip loading. If no valid activity
     * exists, the whole task is dropped and the banner stays as it was.
     */
    public void destroy() {
        layoutHelper.runOnUiThread(() -> {
            layoutHelper.destroy();
            if (adView != null) {
                adView.destroy();
                adView = null;
                isDestroyed = true;
            }
        });
    }

    /**
     * Each MAX callback is logged and forwarded to Unity under its own event name, with the ad
     * and, on failures, the error serialized by maxAdToJson and maxErrorToJson.
     */
    private final MaxAdViewAdListener maxAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdLoaded: id-%s, revenue-%f, network-%s, waterfall-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), ad.getWaterfall().getName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerMaxAdLoadedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // The error's waterfall can be null, in which case an empty name is logged.
            KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, waterfall-%s", adUnitId, error.getCode(), error.getMessage(), error.getWaterfall() != null ? error.getWaterfall().getName() : ""));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdLoadFailedEvent", adUnitId, KiwiMaxAdsManager.maxErrorToJson(error));
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdClicked: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdClickedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), error.getMessage()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdDisplayFailedEvent", KiwiMaxAdsManager.maxAdToJson(ad), KiwiMaxAdsManager.maxErrorToJson(error));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdDisplayed: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdDisplayedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdHidden: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdHiddenEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdExpanded: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdExpandedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdCollapsed: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdCollapsedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }
    };

    /**
     * Revenue events go to Unity with the full ad JSON, apart from the view listener.
     */
    private final MaxAdRevenueListener revenueListener = ad -> {
        KiwiMaxAdsManager.log(TAG, "onAdRevenuePaid " + ad.getRevenue());
        KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(ad));
    };

    /**
     * Applies the data to the current view on the UI thread; with no banner the data is discarded
     * rather than stored for a later view.
     */
    public void setCustomData(String data) {
        if (adView != null){
            MaxAdView view = adView;
            layoutHelper.runOnUiThread(() -> view.setCustomData(data));
        }
    }
}
