/*
 * Drives KiwiWebViewActivity under Robolectric and checks three things: the result code each
 * button finishes it with, that the ACCEPT button appears only when is_private is true, and that
 * the back key steps back through the page's history. open builds and starts a fresh activity from
 * an Intent carrying the url and is_private extras. find walks a window's view tree depth first.
 * resultOfClicking clicks a view, requires the activity to be finishing and reads back the result
 * it set. Each click finishes its activity, so every case opens a new one.
 */
package com.zenvano.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KiwiWebViewActivityTest {

    private static KiwiWebViewActivity open(boolean isPrivate) {
        Intent intent = new Intent().putExtra("url", "https://example.test/privacy").putExtra("is_private", isPrivate);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and the url is loaded before a test inspects them.
        return Robolectric.buildActivity(KiwiWebViewActivity.class, intent).setup().get();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text is compared through a cast to Button, so text must be null unless type
        // is Button or a subclass; with null text the first view of the type in depth-first order
        // wins.
        if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        // Null when nothing in the tree matches, which withoutIsPrivateOnlyCloseIsShown relies on
        // for the absent ACCEPT button.
        return null;
    }

    private static int resultOfClicking(KiwiWebViewActivity activity, View button) {
        button.performClick();
        // Checked before the code is read, so a button that sets a result without finishing the
        // activity fails here.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void buttonsGiveTheirResultCodes() {
        KiwiWebViewActivity page = open(true);
        WebView webView = find(page.getWindow().getDecorView(), WebView.class, null);
        assertEquals("https://example.test/privacy", shadowOf(webView).getLastLoadedUrl());
        // The three buttons must give three distinct codes: CLOSE gives RESULT_CANCELED (0),
        // ACCEPT RESULT_FIRST_USER (1) and OPT OUT RESULT_OK (-1).
        assertEquals(Activity.RESULT_CANCELED, resultOfClicking(page, find(page.getWindow().getDecorView(), Button.class, "CLOSE")));

        page = open(true);
        assertEquals(Activity.RESULT_FIRST_USER, resultOfClicking(page, find(page.getWindow().getDecorView(), Button.class, "ACCEPT")));

        page = open(true);
        find(page.getWindow().getDecorView(), Button.class, "Don't sell my personal information").performClick();
        // OPT OUT is searched in the latest alert dialog's own window, because a dialog's views do
        // not sit under the activity's decor view.
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(Activity.RESULT_OK, resultOfClicking(page, find(dialog, Button.class, "OPT OUT")));
    }

    @Test
    public void withoutIsPrivateOnlyCloseIsShown() {
        KiwiWebViewActivity page = open(false);

        assertNull(find(page.getWindow().getDecorView(), Button.class, "ACCEPT"));
        assertEquals(Activity.RESULT_CANCELED, resultOfClicking(page, find(page.getWindow().getDecorView(), Button.class, "CLOSE")));
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        KiwiWebViewActivity page = open(false);
        WebView webView = find(page.getWindow().getDecorView(), WebView.class, null);
        // The page was opened, then a link in it was followed.
        shadowOf(webView).pushEntryToHistory("https://example.test/privacy");
        shadowOf(webView).pushEntryToHistory("https://example.test/terms");

        // With two entries pushed, the shadow WebView reports that it can go back, so one back
        // press should call goBack exactly once.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
