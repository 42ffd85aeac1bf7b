/*
 * Tests KiwiUtils' dialogs, consent readers and ad sizes against a GameHost activity. Dialog tests
 * take Robolectric's latest AlertDialog, click its link spans or buttons, and check the started
 * intent or the events recorded by named DialogCallbacks. Consent tests write IAB TCF keys to
 * default SharedPreferences and read them back, including the defaults for missing keys. Size
 * tests compare the adaptive size with the screen and check the banner and leaderboard sizes.
 */
package com.zenvano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.zenvano.max.mediation.library.AdSize;
import com.zenvano.max.mediation.library.GameHost;
import com.zenvano.view.KiwiWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KiwiUtilsTest {
    private GameHost game;
    /**
     * Entries are "name:event" or "name:event:result", in the order the callbacks fire.
     */
    private final List<String> heard = new ArrayList<>();

    private KiwiUtils.DialogCallback callback(String name) {
        return new KiwiUtils.DialogCallback() {
            public void onEvent(String event) { heard.add(name + ":" + event); }
            public void onEvent(String event, String result) { heard.add(name + ":" + event + ":" + result); }
        };
    }

    @Before
    public void setUp() {
        game = GameHost.start(true);
    }

    /**
     * A link click must start KiwiWebViewActivity for a result with request code 1001 and carry
     * the url and is_private extras. The default of !isPrivate makes a missing is_private extra
     * fail. onClick gets null, so the span must not use its view.
     */
    private void assertOpens(ClickableSpan link, String url, boolean isPrivate) {
        link.onClick(null);
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(KiwiWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(url, started.intent.getStringExtra("url"));
        assertEquals(isPrivate, started.intent.getBooleanExtra("is_private", !isPrivate));
        assertEquals(1001, started.requestCode);
    }

    /**
     * Button handlers post their work, so the looper is idled before the callbacks are read.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privacyDialogLinksOpenTheWebViewAndContinueCallsBack() {
        KiwiUtils.showPrivacyDialog("Kiwi", "https://terms", "https://privacy", callback("privacy"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        // Spans come in text order: the first covers "Terms & Conditions", the second "Privacy
        // Policy".
        assertEquals("Terms & Conditions", message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", message.subSequence(message.getSpanStart(links[1]), message.getSpanEnd(links[1])).toString());
        // The terms link opens with is_private false; the privacy link with true.
        assertOpens(links[0], "https://terms", false);
        assertOpens(links[1], "https://privacy", true);

        // Continue reaches only the privacy callback's one-argument onEvent.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("privacy:OnPositiveButtonClicked"), heard);
    }

    @Test
    public void messageDialogButtonsCallTheirCallbacks() {
        KiwiUtils.showDialog("Saved <b>game</b>", "OK", callback("ok"), "Cancel", callback("cancel"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read as HTML, so the bold tags leave only their text.
        assertEquals("Saved game", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses the dialog.
        assertFalse(dialog.isShowing());

        // An empty negative label hides that button, as GONE.
        KiwiUtils.showDialog("Again", "OK", callback("ok"), "", callback("cancel"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Only the two clicked buttons are heard, in click order.
        assertEquals(List.of("cancel:OnNegativeButtonClicked", "ok:OnPositiveButtonClicked"), heard);
    }

    @Test
    public void consentStringsReadWhatTheConsentToolStored() {
        // apply updates the in-memory preferences at once, so the reads below see these values.
        PreferenceManager.getDefaultSharedPreferences(game.activity).edit()
                .putInt("IABTCF_CmpSdkID", 300).putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", "CPabc").putString("IABTCF_PublisherRestrictions1", "01").apply();

        assertEquals(300, KiwiUtils.getCmpSdkID());
        assertEquals(1, KiwiUtils.getGDPRApplies());
        assertEquals("CPabc", KiwiUtils.getTCFConsentString());
        // Missing keys read as defaults: -1 for the CMP SDK version, 0 for purpose-one treatment
        // and an empty string for vendor consents.
        assertEquals(-1, KiwiUtils.getCmpSdkVersion());
        assertEquals(0, KiwiUtils.getPurposeOneTreatment());
        assertEquals("", KiwiUtils.getVendorConsents());
        String readable = KiwiUtils.getHumanReadableTCString();
        // The readable form joins "key: value" pairs with no separator, starting with the CMP SDK
        // ID and then the version. PublisherRestrictions1 is listed under the name
        // IABTCF_PublisherRestrictions.
        assertTrue(readable.startsWith("IABTCF_CmpSdkID: 300IABTCF_CmpSdkVersion: -1"));
        assertTrue(readable.contains("IABTCF_TCString: CPabcIABTCF_VendorConsents: "));
        assertTrue(readable.contains("IABTCF_PublisherRestrictions: 01"));
    }

    @Test
    public void adSizes() {
        AdSize adaptive = KiwiUtils.getAdaptiveAdSize(game.activity);
        int widthDp = game.activity.getResources().getConfiguration().screenWidthDp;
        int heightDp = game.activity.getResources().getConfiguration().screenHeightDp;
        assertEquals(widthDp, adaptive.getWidth());
        // The adaptive width is the full screen width in dp. The height is 15% of the screen
        // height in dp, kept between 50 and 90; for example, a 470 dp tall screen gives 470 * 15 /
        // 100 = 70.
        assertEquals(Math.max(50, Math.min(90, heightDp * 15 / 100)), adaptive.getHeight());
        // An adaptive size that is neither exactly 320 by 50 nor 728 by 90 is not a banner or
        // leaderboard.
        assertFalse(KiwiUtils.isBannerOrLeaderBoard(adaptive.getWidth(), adaptive.getHeight()));

        assertTrue(KiwiUtils.isBannerOrLeaderBoard(320, 50));
        assertTrue(KiwiUtils.isBannerOrLeaderBoard(728, 90));
        // Both dimensions must match one standard size, so 320 by 90 is rejected.
        assertFalse(KiwiUtils.isBannerOrLeaderBoard(320, 90));
        // transformAdSize maps the LEADER format to a 90 dp high size and BANNER to a 320 dp wide
        // one.
        assertEquals(90, KiwiUtils.transformAdSize(MaxAdFormat.LEADER).getHeight());
        assertEquals(320, KiwiUtils.transformAdSize(MaxAdFormat.BANNER).getWidth());
    }
}
