/*
 * Forwards MAX banner requests to the shared FunclickAdsBannerManager instance. initialize pulls a
 * placement id from the server "app_id" parameter. loadAdViewAd stamps each request with the
 * current time and the third-party placement id. onDestroy passes that same pair back, so the
 * manager can tell whether its handed-out view is going away.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;

public class FunclickAdsCustomNetworkAdapter extends MediationAdapterBase implements MaxAdViewAdapter {

    private static final String TAG = "SampleAdsBanner";
    private long currentTime;
    private String thirdPlacementId;

    public FunclickAdsCustomNetworkAdapter(final AppLovinSdk appLovinSdk)
    {
        super(appLovinSdk);
    }

    @Override
    public String getAdapterVersion()
    {
        return "1.0";
    }

    @Override
    public String getSdkVersion()
    {
        return "1";
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener)
    {
        String applovinUnitId = parameters.getServerParameters().getString("app_id", null);
        // For example, "abcd123_xyz" becomes "123_xyz" and then placement id "123". Exceptions are
        // swallowed, leaving the manager's placement id unchanged.
        if(applovinUnitId != null && applovinUnitId.length() > 4)
        {
            // Drop the 4-character prefix; the placement id is the first '_'-separated part
            try {
                applovinUnitId = applovinUnitId.trim().substring(4);
                final String[] array = applovinUnitId.split("_");

                final String placementId = array[0];

                FunclickAdsBannerManager.Instance.initialize(placementId);

                KiwiMaxAdsManager.log(TAG, "Banner Adapter initialized " + applovinUnitId);
            } catch (Exception e) {
            }
        }

        // Reported as success even when no placement id was extracted.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat maxAdFormat, final Activity activity, final MaxAdViewAdapterListener listener)
    {
        // Kept per adapter so onDestroy can return the same pair; the millisecond time stamp
        // separates requests that share a placement id.
        thirdPlacementId = parameters.getThirdPartyAdPlacementId();

        currentTime = System.currentTimeMillis();

        FunclickAdsBannerManager.Instance.loadBannerAd(activity, thirdPlacementId, currentTime, listener);
    }

    @Override
    public void onDestroy()
    {
        FunclickAdsBannerManager.Instance.destroy(currentTime, thirdPlacementId);
    }

}
