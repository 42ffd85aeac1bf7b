/*
 * Acts as a static entry point for the game engine: it stores a test flag and an event callback,
 * logs only in test mode, and passes interstitial and banner calls to their managers. Ad events
 * are sent to the callback on a background pool, as JSON built from MAX ad and error objects.
 * initialize has to run before any event is forwarded, because forwarding reads the stored
 * callback.
 */
package com.zenvano.max.mediation.library;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapters.FunclickAdsBannerManager;
import com.zenvano.utils.KiwiUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Kiwi游戏Max广告管理器
 */
public class KiwiMaxAdsManager {

    private static final String TAG = "KiwiAds";

    public interface KiwiBackgroundCallback {
        void onEvent(String event, String msg);
        void onEvent(String event, String msg, String error);
    }

    /**
     * Both fields stay at their defaults until initialize is called, so log prints nothing before
     * then.
     */
    private static boolean mIsTest;
    private static KiwiBackgroundCallback mBackgroundCallback;
    /**
     * Three core threads mean two forwarded events can run at the same time, so the callback may
     * receive them out of order.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor(3, new SdkThreadFactory());

    public static void initialize(boolean isTest, KiwiBackgroundCallback backgroundCallback) {
        mIsTest = isTest;
        mBackgroundCallback = backgroundCallback;
    }

    public static void log(String tag, String message) {
        if (mIsTest) {
            // Every message is written at error level, so test builds show it under the default
            // logcat filters.
            Log.e(tag, message);
        }
    }

    public static void forwardUnityEvent(String event, String msg) {
        // ScheduledThreadPoolExecutor.execute wraps the task in a future, so an exception from the
        // callback, such as a null callback before initialize, is kept there and not passed to the
        // thread's uncaught handler.
        sThreadPoolExecutor.execute(()-> mBackgroundCallback.onEvent(event, msg));
    }

    public static void forwardUnityEvent(String event, String msg, String error) {
        sThreadPoolExecutor.execute(()-> mBackgroundCallback.onEvent(event, msg, error));
    }

    /**
     * Set the amazon slot id of banner ads
     * @param id 广告槽 ID
     */
    public static void setAmazonSlotId(String id) {
        FunclickAdsBannerManager.Instance.setAmazonSlotId(id);
    }

    public static void showInterstitial(String unitID, long cacheTime, String placement) {
        // A null custom data value is passed through to showAd for the placement.
        showInterstitial(unitID, cacheTime, placement, null);
    }

    public static void showInterstitial(String unitID, long cacheTime, String placement, String data) {
        KiwiInterstitialAdsManager.getInstance().showInterstitialAds(unitID, cacheTime, placement, data);
    }

    public static void destroyInterstitial(String unitID, long cacheTime) {
        KiwiInterstitialAdsManager.getInstance().destroyInterstitial(unitID, cacheTime);
    }

    public static void destroyLoadingInterstitial(String unitID) {
        KiwiInterstitialAdsManager.getInstance().destroyLoadingInterstitial(unitID);
    }

    /**
     * 加载插屏广告
     * @param unitId 插屏广告 UnitId
     * @param slotId 广告槽 Id
     */
    public static void loadInterstitialMaxAds(String unitId, String slotId) {
        // The interstitial is built with the activity KiwiUtils reports as current, which supplies
        // the application context.
        KiwiInterstitialAdsManager.getInstance().requestInterstitialAds(KiwiUtils.getActivity(), unitId, slotId);
    }

    public static boolean isInterstitialReady() {
        // Reports whether any unit has a ready ad; the caller still needs a matching unit id and
        // cache time to show one.
        return KiwiInterstitialAdsManager.getInstance().isInterstitialAdsReady();
    }

    /**
     * 创建 Banner
     * @param unitID 广告 ID
     * @param amazonSlotID Amazon 广告槽 ID
     * @param positionCode 广告位置
     * @param marginValues 边距 "l,t,r,b" (dp)
     */
    public static void createBanner(String unitID, String amazonSlotID, int positionCode, String marginValues) {
        KiwiBannerAdsManager.getInstance().createBanner(KiwiUtils.getActivity(), unitID, amazonSlotID ,positionCode, marginValues);
    }

    /**
     * 设置 banner 广告自定义数据
     * @param data 自定义字符串
     */
    public static void setCustomData(String data) {
        KiwiBannerAdsManager.getInstance().setCustomData(data);
    }

    /**
     * 显示 Banner
     */
    public static void showBanner() {
        KiwiBannerAdsManager.getInstance().showBanner();
    }

    /**
     * 隐藏 Banner
     */
    public static void hideBanner() {
        KiwiBannerAdsManager.getInstance().hideBanner();
    }

    /**
     * 销毁 Banner
     */
    public static void destroyBanner() {
        KiwiBannerAdsManager.getInstance().destroy();
    }

    /**
     * Max Ad to json
     */
    public static String maxAdToJson(MaxAd ad) {
        // Returns null if building fails, for example when JSONObject.put rejects a NaN or
        // infinite revenue, or when any getter call throws.
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adUnitId", ad.getAdUnitId());
            jsonObject.put("adFormat", ad.getFormat().getLabel());
            jsonObject.put("networkName", ad.getNetworkName());
            jsonObject.put("revenue", ad.getRevenue());
            jsonObject.put("placement", ad.getPlacement());
            // An absent waterfall or network placement is written as an empty string, so the key
            // is still present.
            jsonObject.put("waterfall", ad.getWaterfall() == null ? "" : ad.getWaterfall().getName());
            jsonObject.put("networkPlacement", ad.getNetworkPlacement() != null ? ad.getNetworkPlacement() : "");
            json = jsonObject.toString();
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Used for the loaded event; cacheTime is the handle for a later show or destroy call, and
     * isCached tells whether the ad entered the ready list.
     */
    public static String maxAdToJson(MaxAd ad, long cacheTime, boolean cacheOk) {
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adUnitId", ad.getAdUnitId());
            jsonObject.put("adFormat", ad.getFormat().getLabel());
            jsonObject.put("networkName", ad.getNetworkName());
            jsonObject.put("revenue", ad.getRevenue());
            jsonObject.put("placement", ad.getPlacement());
            jsonObject.put("waterfall", ad.getWaterfall() == null ? "" : ad.getWaterfall().getName());
            jsonObject.put("cacheTime", cacheTime);
            jsonObject.put("networkPlacement", ad.getNetworkPlacement() != null ? ad.getNetworkPlacement() : "");
            jsonObject.put("isCached", cacheOk);
            json = jsonObject.toString();
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Max Error to json
     */
    public static String maxErrorToJson(MaxError error) {
        // Uses the same null-on-failure rule as maxAdToJson; latency is sent under the key
        // latencyMillis.
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", error.getCode());
            jsonObject.put("message", error.getMessage());
            jsonObject.put("mediatedNetworkErrorCode", error.getMediatedNetworkErrorCode());
            jsonObject.put("mediatedNetworkErrorMessage", error.getMediatedNetworkErrorMessage());
            jsonObject.put("latencyMillis", error.getRequestLatencyMillis());
            jsonObject.put("waterfall", error.getWaterfall() == null ? "" : error.getWaterfall().getName());
            json = jsonObject.toString();
        } catch (Exception e) {
        }
        return json;
    }


    /**
     * Every pool thread is named with TAG and is a daemon, so it does not keep the process alive.
     * Its uncaught-exception handler logs even when test mode is off.
     */
    private static class SdkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread newThread = new Thread(runnable, TAG);
            newThread.setDaemon(true);
            newThread.setPriority(Thread.NORM_PRIORITY);
            newThread.setUncaughtExceptionHandler((t, e) -> Log.e(TAG, "Caught unhandled exception", e));
            return newThread;
        }
    }
}
