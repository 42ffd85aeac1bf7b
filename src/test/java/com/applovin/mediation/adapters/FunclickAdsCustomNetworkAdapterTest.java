/*
 * Tests the custom network adapter's banner path: adapters are initialized with an app_id, ask for
 * banners with a pid, and the test checks what MAX's listener hears. A request gets a view only
 * when the process-wide FunclickAdsBannerManager holds a cached banner that clears the pid's
 * floor; otherwise it gets INTERNAL_ERROR. Idling the main looper lets the manager's loads, drops
 * and reloads run between requests. setUp replaces the singleton and clears the Amazon slot so no
 * state carries over from one test to the next.
 */
package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAdNetwork;
import com.applovin.sdk.AppLovinSdk;
import com.zenvano.max.mediation.library.GameHost;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FunclickAdsCustomNetworkAdapterTest {
    private GameHost game;

    /** What MAX's listener heard of one request: the view served, or null for a failure. */
    private static class Heard implements MaxAdViewAdapterListener {
        View view;
        MaxAdapterError error;

        public void onAdViewAdLoaded(View adView) { view = adView; }
        public void onAdViewAdLoadFailed(MaxAdapterError e) { error = e; }
    }

    @Before
    public void setUp() throws Exception {
        game = GameHost.start(true);
        // The banner manager is one per process: each test starts with a new one.
        Constructor<FunclickAdsBannerManager> fresh = FunclickAdsBannerManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        // The private constructor builds a manager with no cached view and no retry count,
        // replacing whatever an earlier test left.
        FunclickAdsBannerManager.Instance = fresh.newInstance();
        // With null, loads happen without an Amazon bid first.
        KiwiMaxAdsManager.setAmazonSlotId(null);
    }

    /**
     * The one-element array lets the lambda store the status. The test fails unless initialization
     * reports INITIALIZED_SUCCESS.
     */
    private FunclickAdsCustomNetworkAdapter initialized(String appId) {
        FunclickAdsCustomNetworkAdapter adapter = new FunclickAdsCustomNetworkAdapter(new AppLovinSdk());
        Bundle server = new Bundle();
        server.putString("app_id", appId);
        MaxAdapter.InitializationStatus[] status = new MaxAdapter.InitializationStatus[1];
        adapter.initialize(() -> server, game.activity, (s, message) -> status[0] = s);
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, status[0]);
        return adapter;
    }

    /**
     * The caller reads view or error straight after this call, so the adapter is expected to
     * answer before loadAdViewAd returns.
     */
    private Heard request(FunclickAdsCustomNetworkAdapter adapter, String pid) {
        Heard heard = new Heard();
        adapter.loadAdViewAd(() -> pid, MaxAdFormat.BANNER, game.activity, heard);
        return heard;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servesTheCachedBannerAboveTheFloor() {
        FunclickAdsCustomNetworkAdapter adapter = initialized("abcdunit-a_rest");
        StandInAdNetwork.serve("unit-a", "AppLovin", "net-a", 0.003);

        // Nothing is cached before the first idle, so the first request fails.
        assertSame(MaxAdapterError.INTERNAL_ERROR, request(adapter, "pid_2.5").error);
        idle();
        // After the idle, a banner with revenue 0.003 is cached; it clears a floor of 2.5 but not
        // 3.5.
        assertSame(MaxAdapterError.INTERNAL_ERROR, request(adapter, "pid_3.5").error);
        Heard served = request(adapter, "pid_2.5");
        // At Robolectric's default density, the 50 dp banner is 50 px high.
        assertEquals(50, served.view.getLayoutParams().height);

        // A second adapter for the same unit shares the singleton manager, whose one view is
        // already held by the first adapter.
        FunclickAdsCustomNetworkAdapter other = initialized("abcdunit-a");
        request(other, "pid_1");
        other.onDestroy();
        // Destroying the adapter that was never given the view frees nothing, so the next request
        // still fails.
        idle();
        assertSame(MaxAdapterError.INTERNAL_ERROR, request(other, "pid_1").error);

        adapter.onDestroy();
        // The holder's destroy only takes effect after an idle; once it does, the same view object
        // goes to the other adapter.
        assertSame(MaxAdapterError.INTERNAL_ERROR, request(other, "pid_1").error);
        idle();
        assertSame(served.view, request(other, "pid_1").view);
    }

    @Test
    public void aRevenueOfMinusOneDropsTheViewAndLoadsANewOne() throws Exception {
        FunclickAdsCustomNetworkAdapter adapter = initialized("abcdunit-b");
        // A revenue of -1 makes the manager drop its view.
        StandInAdNetwork.serve("unit-b", "AppLovin", "net-b", -1);

        idle();
        request(adapter, "pid_1");
        Field adView = FunclickAdsBannerManager.class.getDeclaredField("adView");
        adView.setAccessible(true);
        Object dropped = adView.get(FunclickAdsBannerManager.Instance);
        // Only the next posted task runs, so the test can check that the dropped view was
        // destroyed before anything else loads.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Field destroyed = MaxAdView.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(dropped));
        // After the drop, the manager's reload is served this new fill.
        StandInAdNetwork.serve("unit-b", "AppLovin", "net-b", 0.002);
        idle();

        assertNotNull(request(adapter, "pid_1").view);
    }

    @Test
    public void aFailedLoadRetriesThreeTimesThenWaitsForADestroy() {
        FunclickAdsCustomNetworkAdapter adapter = initialized("abcdunit-c");

        // No fill is registered for unit-c yet, so the load and its retries fail during the idle.
        request(adapter, "pid_1");
        idle();
        StandInAdNetwork.serve("unit-c", "AppLovin", "net-c", 0.002);
        idle();
        // After three failed retries the manager stops loading, so even a new fill is not
        // requested.
        assertSame(MaxAdapterError.INTERNAL_ERROR, request(adapter, "pid_1").error);

        // A destroy restarts loading, and after the idle the new fill is served.
        adapter.onDestroy();
        idle();
        assertNotNull(request(adapter, "pid_1").view);
    }

    @Test
    public void withAnAmazonSlotTheLoadFollowsTheBid() {
        KiwiMaxAdsManager.setAmazonSlotId("slot-a");
        // The slot is also named to DTBAdRequest.setBidSlots, so its Amazon request has a bid. The
        // MAX load follows that bid, and a banner is cached by the second request.
        DTBAdRequest.setBidSlots("slot-a");
        FunclickAdsCustomNetworkAdapter adapter = initialized("abcdunit-d");
        StandInAdNetwork.serve("unit-d", "AppLovin", "net-d", 0.002);

        request(adapter, "pid_1");
        idle();

        assertNotNull(request(adapter, "pid_1").view);
    }
}
