/*
 * Keeps one shared MAX banner view cached and hands it to the mediation adapter only when the
 * cached ad's revenue meets a floor taken from the third-party placement id. initialize stores the
 * placement id. The first loadBannerAd call reports failure, then builds the view and starts a
 * load, optionally after an Amazon bid request. Listener callbacks update adStatus and maxAd, and
 * later loadBannerAd calls hand out the cached view. destroy reloads the view when its arguments
 * match the last handout, or when retries have run out.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.zenvano.max.mediation.library.R;
import com.safedk.android.internal.special.SpecialsBridge;

public class FunclickAdsBannerManager
{
    /**
     * Loading while a request is out, Loaded once an ad with known revenue is cached, Failed after
     * a load error, and Displaying after the view has been handed to a listener.
     */
    public enum AdStatus
    {
        None,
        Loading,
        Failed,
        Loaded,
        Displaying
    }

    /**
     * The adapter goes through this one instance, so the view and its state outlive each adapter
     * object.
     */
    public static FunclickAdsBannerManager Instance = new FunclickAdsBannerManager();

    private static final String TAG = "SampleAdsBanner";
    /**
     * Limits retries after failed loads: one initial load plus up to three retries, until
     * onAdLoaded or destroy resets the counter.
     */
    private static final int REQUEST_LIMIT = 3;

    private MaxAdView adView;
    private MaxAd maxAd;
    private AdStatus adStatus = AdStatus.None;

    private String placementId;
    private String amazonSlotId;

    /**
     * Together with thirdPid, records the last successful handout; destroy reloads only when both
     * of its arguments match.
     */
    private long currentTime;

    private String thirdPid = "";

    private int currentAttempt = 0;

    private FunclickAdsBannerManager()
    {

    }

    /**
     * Builds the view only once; while adView is non-null this does nothing, so later loads go
     * through reloadAd. Without a placement id nothing is loaded.
     */
    private void loadBanner(Activity activity)
    {
        if(placementId == null) return;

        if(adView == null)
        {
            adView = new MaxAdView(placementId, activity);

            adView.setRevenueListener(ad -> {
                KiwiMaxAdsManager.log(TAG, "onAdRevenuePaid " + ad.getRevenue());
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(ad));
            });

            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdExpanded");
                }

                @Override
                public void onAdCollapsed(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdCollapsed");
                }

                @Override
                public void onAdLoaded(final MaxAd ad)
                {
                    currentAttempt = 0;

                    // A revenue of -1 is not cached: the view is torn down and rebuilt, and the
                    // nested loadBanner call sets adStatus back to Loading.
                    if(ad.getRevenue() == -1) {
                        maxAd = null;

                        SpecialsBridge.maxAdViewDestroy(adView);

                        adView = null;

                        loadBanner(activity);
                    }
                    else {
                        adStatus = AdStatus.Loaded;

                        maxAd = ad;
                    }

                    KiwiMaxAdsManager.log(TAG, "onAdLoaded: " + ad.getRevenue() + ", network: " + ad.getNetworkName());
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error)
                {
                    adStatus = AdStatus.Failed;

                    KiwiMaxAdsManager.log(TAG, "onAdLoadFailed");

                    // Retries reuse the same view; currentAttempt goes 1, 2, 3, and a fourth
                    // failure leaves adStatus Failed until destroy resets it.
                    if(currentAttempt < REQUEST_LIMIT){
                        currentAttempt++;

                        adView.loadAd();
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdDisplayed");
                }
                @Override
                public void onAdHidden(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdHidden");
                }

                @Override
                public void onAdClicked(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdClicked");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error)
                {
                    KiwiMaxAdsManager.log(TAG, "onAdDisplayFailed");
                }
            });

            // The height comes from a library dimension resource, and the width fills the parent.
            int height = activity.getResources().getDimensionPixelSize(R.dimen.fca_banner_height);

            adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
            // Together with stopAutoRefresh, this means new ads arrive only through the explicit
            // loadAd calls in this class.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            // Banner ad does not auto refresh
            adView.stopAutoRefresh();

            // With a slot id, the MAX load waits for an Amazon bid at the standard banner size.
            // Success or failure is attached under its own local extra key before loadAd, so the
            // MAX load follows either outcome.
            if(amazonSlotId != null && amazonSlotId.length() > 0){
                KiwiMaxAdsManager.log(TAG, "load amazon banner: " + amazonSlotId);

                AppLovinSdkUtils.Size size_320_50 = MaxAdFormat.BANNER.getSize();
                DTBAdSize dtbAdSize_320_50 = new DTBAdSize(size_320_50.getWidth(), size_320_50.getHeight(), amazonSlotId);
                DTBAdRequest adLoader = new DTBAdRequest();
                adLoader.setSizes(dtbAdSize_320_50);
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError)
                    {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner fail");

                        adView.setLocalExtraParameter("amazon_ad_error", adError);
                        adView.loadAd();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse adResponse)
                    {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner success");

                        adView.setLocalExtraParameter("amazon_ad_response", adResponse);
                        adView.loadAd();
                    }
                });
            }
            else{
                adView.loadAd();
            }

            adStatus = AdStatus.Loading;
        }
    }

    /**
     * Clearing maxAd makes loadBannerAd report no ad until onAdLoaded caches one again.
     */
    private void reloadAd()
    {
        maxAd = null;

        if(adView != null){
            KiwiMaxAdsManager.log(TAG, "reload banner");

            adView.loadAd();

            adStatus = AdStatus.Loading;
        }
    }

    /**
     * A match means the handed-out banner is being destroyed, so the pair is cleared and the view
     * reloads; a repeat call then takes the else branch. Otherwise only an exhausted load
     * restarts: with Failed and currentAttempt 3, the counter resets to 0 and a new load starts.
     */
    public void destroy(long currentTime, String thirdPid)
    {
        KiwiMaxAdsManager.log(TAG, "destroy : " + this.currentTime + ", " + currentTime + ", " + thirdPid + ", attempt " + currentAttempt);

        if(this.currentTime == currentTime && this.thirdPid.equals(thirdPid)) {
            this.currentTime = 0;
            this.thirdPid = "";

            reloadAd();
        }
        else {
            if(adStatus == AdStatus.Failed && currentAttempt >= REQUEST_LIMIT)
            {
                currentAttempt = 0;

                reloadAd();
            }
        }
    }

    public void initialize(String placementId)
    {
        this.placementId = placementId;
    }

    /**
     * Each call reports exactly one outcome to the listener. It reports failure when no view
     * exists yet (after starting the first load), when nothing is cached, or when the floor isn't
     * met, and success otherwise.
     */
    public void loadBannerAd(Activity activity, String thirdPlacementId, long currentTime, MaxAdViewAdapterListener listener)
    {
        activity.runOnUiThread(() -> {
            if(adView == null)
            {
                KiwiMaxAdsManager.log(TAG, "loadAdViewAd");

                listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);

                loadBanner(activity);
            }
            else
            {
                if(maxAd != null)
                {
                    try {
                        if (thirdPlacementId != null) {
                            // For example, "pid_1.5" gives a floor of 1.5. A non-numeric remainder
                            // throws into the catch, which also reloads.
                            String ecpm = thirdPlacementId.replace("pid_", "");
                            double limit = Double.parseDouble(ecpm);

                            KiwiMaxAdsManager.log(TAG, "loadAdViewAd ecpm : " + ecpm);

                            // Revenue is scaled by 1000 to match the floor: 0.002 gives 2.0, which
                            // passes a floor of 1.5. A view already Displaying is never handed out
                            // again.
                            if (adStatus != AdStatus.Displaying && maxAd.getRevenue() * 1000 >= limit) {
                                this.currentTime = currentTime;
                                this.thirdPid = thirdPlacementId;

                                listener.onAdViewAdLoaded(adView);

                                adStatus = AdStatus.Displaying;
                            }
                            else
                            {
                                KiwiMaxAdsManager.log(TAG, "value is less or displaying " + thirdPlacementId + ", " + adStatus + ", " + maxAd.getRevenue() * 1000);

                                listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
                            }
                        }
                        else {
                            KiwiMaxAdsManager.log(TAG, "third placement id null");

                            listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
                        }
                    } catch (Exception e) {
                        KiwiMaxAdsManager.log(TAG, "exception " + thirdPlacementId);
                        listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);

                        reloadAd();
                    }
                }
                else{
                    KiwiMaxAdsManager.log(TAG, "No ads cached " + thirdPlacementId);

                    listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
                }
            }
        });
    }

    public void setAmazonSlotId(String slotId)
    {
        amazonSlotId = slotId;
    }
}
