/*
 * Tests the banner path through KiwiMaxAdsManager. Creating a banner loads it and reports loaded
 * and revenue events as JSON. Showing it adds the view as the last child of the activity's
 * content, with gravity chosen by the position code and margins and height turned from dp into
 * pixels. Hiding and destroying detach the view. Each test starts a new GameHost with a fill of
 * 0.001 for unit "banner", and tearDown destroys the banner so that the next test starts with
 * none.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAdNetwork;
import com.zenvano.utils.KiwiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KiwiBannerAdsTest {
    private GameHost game;

    @Before
    public void setUp() {
        game = GameHost.start(true);
        StandInAdNetwork.serve("banner", "AppLovin", "net-b", 0.001);
    }

    @After
    public void tearDown() {
        KiwiMaxAdsManager.destroyBanner();
    }

    private MaxAdView shownBanner() {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        return (MaxAdView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void placesShowsHidesAndDestroysTheBanner() throws Exception {
        KiwiMaxAdsManager.createBanner("banner", null, 1, "8,0,8,16");
        assertEquals("BANNER", game.awaitJson("OnKiwiBannerMaxAdLoadedEvent").getString("adFormat"));
        // The revenue event follows the load and carries the served fill's revenue.
        assertEquals(0.001, game.awaitJson("OnKiwiBannerAdRevenuePaidEvent").getDouble("revenue"), 1e-9);

        KiwiMaxAdsManager.showBanner();
        MaxAdView banner = shownBanner();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Position code 1 is bottom centre.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(16, params.leftMargin);
        assertEquals(32, params.bottomMargin);
        assertEquals(100, params.height);

        KiwiMaxAdsManager.setCustomData("level=3");
        // Custom data set after the banner is shown reaches the created view.
        assertEquals("level=3", banner.getCustomData());

        KiwiMaxAdsManager.hideBanner();
        // Hiding detaches the view but keeps it, so the next show re-adds the same object.
        assertNull(banner.getParent());
        KiwiMaxAdsManager.showBanner();
        assertSame(banner, shownBanner());

        KiwiMaxAdsManager.destroyBanner();
        assertNull(banner.getParent());
    }

    @Test
    public void aBannerWithAnAmazonSlotLoadsAgainAfterDestroy() throws Exception {
        DTBAdRequest.setBidSlots("aps-ban");
        KiwiMaxAdsManager.createBanner("banner", "aps-ban", 6, "5,0,10,20");
        game.await("OnKiwiBannerMaxAdLoadedEvent");
        KiwiMaxAdsManager.destroyBanner();

        KiwiMaxAdsManager.createBanner("banner", "aps-ban", 1, "0,0,0,0");
        game.await("OnKiwiBannerMaxAdLoadedEvent");
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletsGetALeaderboard() throws Exception {
        KiwiMaxAdsManager.createBanner("banner", null, 0, "0,0,0,0");
        assertEquals("LEADER", game.awaitJson("OnKiwiBannerMaxAdLoadedEvent").getString("adFormat"));

        KiwiMaxAdsManager.showBanner();
        assertEquals((int) Math.ceil(KiwiUtils.convertDpToPixel(90)), shownBanner().getLayoutParams().height);
    }

    @Test
    public void aPositionOutsideTheCodesThrowsWhenPlaced() {
        KiwiMaxAdsManager.createBanner("banner", null, 7, "0,0,0,0");

        assertThrows(IllegalArgumentException.class, KiwiMaxAdsManager::showBanner);
    }
}
