/*
 * Runs the library end to end under Robolectric and prints what each step yields. It first makes a
 * fresh activity the current one and initializes KiwiMaxAdsManager with a printing callback, then
 * registers fills for three units. It then loads and shows an interstitial, creates and shows a
 * banner, opens the privacy dialog and the web view screen, and loads and destroys a web panel.
 * Last, it drives the custom network adapter directly. Each step idles the main looper so that
 * posted work has run before the next step reads its result, and the interstitial's cacheTime
 * passes from the load event to the show call through the loaded queue.
 */
package com.zenvano.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapters.FunclickAdsCustomNetworkAdapter;
import com.applovin.mediation.ads.StandInAdNetwork;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;
import com.web.WebPanel;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.zenvano.utils.KiwiUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example: plays the hosts' part under Robolectric, the Unity game's scripts and the MAX SDK
 * that loads the adapter, and prints what the library gives. It asserts nothing and stays out of
 * the test run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Gets each interstitial-loaded event's JSON message from the background callback. Being a
     * blocking queue, it lets run() wait for that message and read its cacheTime.
     */
    private final LinkedBlockingQueue<String> loaded = new LinkedBlockingQueue<>();

    /**
     * Under Robolectric, main-thread work that the library posts only runs when the looper is
     * idled. Events and view changes therefore show up only after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints both callback shapes, with and without a result, for the privacy dialog.
     */
    private static KiwiUtils.DialogCallback printer() {
        return new KiwiUtils.DialogCallback() {
            public void onEvent(String event) { System.out.println("dialog: " + event); }
            public void onEvent(String event, String result) { System.out.println("dialog: " + event + " " + result); }
        };
    }

    @Test
    public void run() throws Exception {
        // The game: its activity is the current one, and its callback prints each event.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner, the dialog and the started screen below all end up on this activity, so it
        // is set before initialize and before any ad call.
        UnityPlayer.currentActivity = activity;
        // false is the flag that KiwiInterstitialAdsTest shows keeping the KiwiAdsInter logs
        // quiet.
        KiwiMaxAdsManager.initialize(false, new KiwiMaxAdsManager.KiwiBackgroundCallback() {
            public void onEvent(String event, String msg) {
                System.out.println("event " + event + " " + msg);
                // Only the loaded event is queued, because its message carries the cacheTime that
                // showInterstitial needs.
                if (event.equals("OnKiwiInterstitialMaxAdLoadedEvent")) loaded.add(msg);
            }

            public void onEvent(String event, String msg, String error) {
                System.out.println("event " + event + " " + msg + " " + error);
            }
        });
        StandInAdNetwork.serve("inter-unit", "AppLovin", "inter-placement", 0.0025);
        StandInAdNetwork.serve("banner-unit", "AppLovin", "banner-placement", 0.0012);
        // The custom-unit entry is there for the adapter at the end, whose app_id carries that
        // unit name.
        StandInAdNetwork.serve("custom-unit", "AppLovin", "custom-placement", 0.003);

        // A null slot id means no Amazon bid comes before the MAX load.
        KiwiMaxAdsManager.loadInterstitialMaxAds("inter-unit", null);
        idle();
        // poll waits at most five seconds. The cacheTime names which ready ad to show, and in
        // KiwiInterstitialAdsTest a different value shows nothing.
        long cacheTime = new JSONObject(loaded.poll(5, TimeUnit.SECONDS)).getLong("cacheTime");
        System.out.println("interstitial ready: " + KiwiMaxAdsManager.isInterstitialReady());
        KiwiMaxAdsManager.showInterstitial("inter-unit", cacheTime, "level_end");
        idle();

        // Position 1 places the banner at bottom centre. The four comma-separated dp values are
        // margins whose first and last are left and bottom, so here only a 16 dp bottom margin is
        // set.
        KiwiMaxAdsManager.createBanner("banner-unit", null, 1, "0,0,0,16");
        idle();
        // The shown view is added as the last child of android.R.id.content, which is why the next
        // lines read the last child.
        KiwiMaxAdsManager.showBanner();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        // The height is printed in pixels, not dp.
        System.out.println("banner shown: " + banner.getClass().getSimpleName() + " " + banner.getLayoutParams().height + "px high");

        KiwiUtils.showPrivacyDialog("Example", "https://example.test/terms", "https://example.test/privacy", printer());
        // The dialog is shown at once, so Robolectric's latest AlertDialog can be read without
        // idling.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("privacy dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        // The positive button reaches printer's one-argument onEvent only after the idle that
        // follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        KiwiUtils.openWebView("https://example.test/privacy", true);
        // The screen is started for a result on the current activity, so its shadow has recorded
        // the intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("web view screen: " + started.getComponent().getShortClassName() + " " + started.getExtras());

        WebPanel panel = new WebPanel();
        // Per WebPanelTest, 120 becomes the panel's bottom margin and 96 goes into the script that
        // runs on each finished page. The panel is added as the decor view's last child.
        panel.Init(0, 96, 120, (event, data) -> System.out.println("web panel: " + event + " " + data));
        panel.LoadURL("https://example.test/menu");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View web = decor.getChildAt(decor.getChildCount() - 1);
        System.out.println("web panel loads: " + shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
        // Destroy takes the panel off the decor view.
        panel.Destroy();

        // MAX: starts the custom network adapter and asks it for banners.
        FunclickAdsCustomNetworkAdapter adapter = new FunclickAdsCustomNetworkAdapter(new AppLovinSdk());
        Bundle server = new Bundle();
        server.putString("app_id", "app_custom-unit_1");
        // WebPanelTest's counterpart here, FunclickAdsCustomNetworkAdapterTest, expects this
        // status to be INITIALIZED_SUCCESS.
        adapter.initialize(() -> server, activity, (status, message) -> System.out.println("adapter: " + status));
        MaxAdViewAdapterListener heard = new MaxAdViewAdapterListener() {
            public void onAdViewAdLoaded(View adView) { System.out.println("adapter: banner served"); }
            public void onAdViewAdLoadFailed(MaxAdapterError error) { System.out.println("adapter: load failed " + error); }
        };
        // The number after pid_ acts as a floor. In the adapter test a cached banner with revenue
        // 0.003 is served for pid_2.5 but refused for pid_3.5. This first request comes before any
        // banner is cached, so it fails.
        adapter.loadAdViewAd(() -> "pid_2.5", MaxAdFormat.BANNER, activity, heard);
        idle();
        // After the idle, the banner for custom-unit is cached and clears the 2.5 floor, so this
        // request is served.
        adapter.loadAdViewAd(() -> "pid_2.5", MaxAdFormat.BANNER, activity, heard);
        // Destroying the adapter that holds the view lets the manager serve or load again once the
        // looper idles.
        adapter.onDestroy();
        idle();
        Thread.sleep(500);
    }
}
