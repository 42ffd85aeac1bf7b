/*
 * Checks the WebPanel lifecycle on the game's window. Init and LoadURL add one WebAdapterView to
 * the decor view, load the URL and set its bottom margin. Page events reach the callback as one
 * string each. A second Init and load still leave one panel, and after Destroy a load adds none.
 */
package com.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvano.max.mediation.library.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {
    /**
     * Each event is recorded as the event name, a space and its data, in the order heard.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Only WebAdapterView children are kept, since the decor view also holds the activity's own
     * views.
     */
    private static List<WebAdapterView> panels(ViewGroup decor) {
        List<WebAdapterView> panels = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebAdapterView) panels.add((WebAdapterView) decor.getChildAt(i));
        }
        return panels;
    }

    @Test
    public void showsOnePanelOverTheGameUntilDestroyed() {
        ViewGroup decor = (ViewGroup) GameHost.start(true).activity.getWindow().getDecorView();
        WebPanel panel = new WebPanel();

        panel.Init(0, 96, 120, (event, data) -> heard.add(event + " " + data));
        panel.LoadURL("https://example.test/menu");
        WebAdapterView view = panels(decor).get(0);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.test/menu", shadow.getLastLoadedUrl());
        assertEquals(120, ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin);

        // Robolectric loads no page, so the test calls the installed client itself.
        shadow.getWebViewClient().onPageFinished(view, "https://example.test/menu");
        // The finished hook has run JavaScript built from Init's second argument, 96.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("var adjustedPx = 96 / dpr;"));
        // A null request is passed because the client reads only the error. ERROR_HOST_LOOKUP is
        // -2, which is why -2 appears in the expected event.
        shadow.getWebViewClient().onReceivedError(view, null, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(List.of("OnWebPageFinishedEvent https://example.test/menu",
                "OnWebPageLoadFailedEvent -2 net::ERR_NAME_NOT_RESOLVED"), heard);

        panel.Init(0, 96, 120, (event, data) -> heard.add(event + " " + data));
        panel.LoadURL("https://example.test/menu");
        // Initializing and loading again reuses or replaces the one view instead of stacking a
        // second.
        assertEquals(1, panels(decor).size());

        panel.Destroy();
        panel.LoadURL("https://example.test/menu");
        // Once destroyed, LoadURL adds no view back.
        assertEquals(0, panels(decor).size());
    }
}
