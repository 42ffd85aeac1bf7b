/*
 * Tests the interstitial path. Loads report JSON events to the game, and a show must name the
 * ready ad by unit and cacheTime. Destroy calls drop ready and loading ads. Loaded
 * MaxInterstitialAd objects are pooled per unit, at most three, and are taken again by later
 * loads, as the "object from cache <unit>" log shows. KiwiAdsInter logs are written only after
 * initializing in test mode. setUp empties the singleton manager's ready list so that
 * isInterstitialReady reflects only the current test.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.ads.StandInAdNetwork;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KiwiInterstitialAdsTest {
    private GameHost game;

    @Before
    public void setUp() throws Exception {
        game = GameHost.start(true);
        // The manager is one per process: drop the ready ads that another test left behind.
        Field ready = KiwiInterstitialAdsManager.class.getDeclaredField("interstitialAdsList");
        ready.setAccessible(true);
        ((List<?>) ready.get(KiwiInterstitialAdsManager.getInstance())).clear();
    }

    /**
     * Starts a load and returns the loaded event's JSON, failing after five seconds without one.
     */
    private JSONObject load(String unitId, String slotId) throws Exception {
        KiwiMaxAdsManager.loadInterstitialMaxAds(unitId, slotId);
        return game.awaitJson("OnKiwiInterstitialMaxAdLoadedEvent");
    }

    /**
     * Counts log entries under KiwiAdsInter that exactly match the message, across everything
     * logged so far in this test.
     */
    private int logsOf(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KiwiAdsInter")) {
            if (item.msg.equals(message)) count++;
        }
        return count;
    }

    @Test
    public void eventsReachTheGameWithTheirJson() throws Exception {
        // No fill is registered for this unit. The failure event carries the unit id as its
        // message and a JSON error as its third value.
        KiwiMaxAdsManager.loadInterstitialMaxAds("inter-empty", null);

        String[] failed = game.await("OnKiwiMaxInterstitialAdLoadFailedEvent");
        assertEquals("inter-empty", failed[0]);
        JSONObject error = new JSONObject(failed[1]);
        assertEquals(204, error.getInt("code"));
        // The waterfall name is the unit id followed by " waterfall".
        assertEquals("inter-empty waterfall", error.getString("waterfall"));
    }

    @Test
    public void logsOnlyInTestMode() throws Exception {
        GameHost.start(false);
        // Clearing after the quiet start drops any earlier logs, so an empty list means this load
        // logged nothing.
        ShadowLog.clear();
        KiwiMaxAdsManager.loadInterstitialMaxAds("inter-quiet", null);
        assertTrue(ShadowLog.getLogsForTag("KiwiAdsInter").isEmpty());

        // Initializing again in test mode turns logging on; the same load then logs one
        // requestInterstitialAds.
        GameHost.start(true);
        KiwiMaxAdsManager.loadInterstitialMaxAds("inter-quiet", null);
        assertEquals(1, logsOf("requestInterstitialAds"));
    }

    @Test
    public void loadsAnInterstitial() throws Exception {
        StandInAdNetwork.serve("inter-fill", "AppLovin", "net-1", 0.002);

        JSONObject loaded = load("inter-fill", null);

        assertEquals("inter-fill", loaded.getString("adUnitId"));
        assertEquals("AppLovin", loaded.getString("networkName"));
        assertEquals("net-1", loaded.getString("networkPlacement"));
        // A first load is cached and gets a positive cacheTime.
        assertTrue(loaded.getBoolean("isCached"));
        assertTrue(loaded.getLong("cacheTime") > 0);
        assertTrue(KiwiMaxAdsManager.isInterstitialReady());
    }

    @Test
    public void maxLoadFollowsTheAmazonBidEitherWay() throws Exception {
        StandInAdNetwork.serve("inter-bid", "AppLovin", "net-1", 0.002);
        StandInAdNetwork.serve("inter-nobid", "AppLovin", "net-2", 0.002);
        // slot-bid gets a bid and slot-none does not; both MAX loads still complete.
        DTBAdRequest.setBidSlots("slot-bid");

        assertEquals("inter-bid", load("inter-bid", "slot-bid").getString("adUnitId"));
        assertEquals("inter-nobid", load("inter-nobid", "slot-none").getString("adUnitId"));
    }

    @Test
    public void showsTheReadyAdByItsCacheTimeAndPoolsIt() throws Exception {
        StandInAdNetwork.serve("inter-show", "AppLovin", "net-1", 0.004);
        long cacheTime = load("inter-show", null).getLong("cacheTime");

        // The four-argument form also passes custom data.
        KiwiMaxAdsManager.showInterstitial("inter-show", cacheTime, "level_end", "data");

        assertEquals("level_end", game.awaitJson("OnKiwiMaxInterstitialAdDisplayedEvent").getString("placement"));
        assertEquals(0.004, game.awaitJson("OnKiwiMaxAdRevenuePaidEvent").getDouble("revenue"), 1e-9);
        game.await("OnKiwiMaxInterstitialAdHiddenEvent");
        // Once the ad is hidden it is no longer ready.
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());

        load("inter-show", null);
        // The shown ad's object goes back to the pool, so the next load of the unit takes it and
        // logs so once.
        assertEquals(1, logsOf("object from cache inter-show"));
    }

    @Test
    public void aShowWithAnotherCacheTimeShowsNothing() throws Exception {
        StandInAdNetwork.serve("inter-other", "AppLovin", "net-1", 0.004);
        long cacheTime = load("inter-other", null).getLong("cacheTime");

        // cacheTime + 1 matches no ready ad, so nothing shows and the ad stays ready.
        KiwiMaxAdsManager.showInterstitial("inter-other", cacheTime + 1, "p");

        assertTrue(game.never("OnKiwiMaxInterstitialAdDisplayedEvent"));
        assertTrue(KiwiMaxAdsManager.isInterstitialReady());
    }

    @Test
    public void dropsTheReadyAdAndTheOneLoading() throws Exception {
        StandInAdNetwork.serve("inter-drop", "AppLovin", "net-1", 0.001);
        long cacheTime = load("inter-drop", null).getLong("cacheTime");

        // Destroying by unit and cacheTime removes the ready ad.
        KiwiMaxAdsManager.destroyInterstitial("inter-drop", cacheTime);
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());

        KiwiMaxAdsManager.loadInterstitialMaxAds("inter-drop", null);
        // Dropping the load still in flight means its loaded event never arrives and nothing
        // becomes ready.
        KiwiMaxAdsManager.destroyLoadingInterstitial("inter-drop");
        assertTrue(game.never("OnKiwiInterstitialMaxAdLoadedEvent"));
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());
    }

    @Test
    public void poolKeepsAtMostThreeObjectsAUnit() throws Exception {
        StandInAdNetwork.serve("inter-pool", "AppLovin", "net-1", 0.001);
        // Four loads are in flight at once, so four separate objects get created.
        for (int i = 0; i < 4; i++) {
            KiwiMaxAdsManager.loadInterstitialMaxAds("inter-pool", null);
        }
        for (int i = 0; i < 4; i++) {
            // Each await consumes one loaded event, so every pass shows a different ad, and each
            // hidden event returns one object.
            long cacheTime = game.awaitJson("OnKiwiInterstitialMaxAdLoadedEvent").getLong("cacheTime");
            KiwiMaxAdsManager.showInterstitial("inter-pool", cacheTime, "p");
            game.await("OnKiwiMaxInterstitialAdHiddenEvent");
        }

        for (int i = 0; i < 4; i++) {
            load("inter-pool", null);
        }
        // Four objects were freed but the pool keeps three, so three reloads come from the cache
        // and the fourth builds a new object.
        assertEquals(3, logsOf("object from cache inter-pool"));
    }

    @Test
    public void secondIronSourceAdOfOnePlacementIsNotCached() throws Exception {
        StandInAdNetwork.serve("inter-iron", "ironSource", "iron-1", 0.001);

        assertTrue(load("inter-iron", null).getBoolean("isCached"));
        // For network "ironSource", a second ad of the same placement is reported with isCached
        // false.
        assertFalse(load("inter-iron", null).getBoolean("isCached"));
    }
}
