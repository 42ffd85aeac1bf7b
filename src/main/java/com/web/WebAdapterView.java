/*
 * A WebView for the game's web panel whose client reports finished pages and load errors to the
 * game's callback under fixed event names. loadMenu must be called before a URL is loaded so that
 * the client is in place. setPaddingBottom sets FrameLayout params that fill the parent except for
 * a bottom margin.
 */
package com.web;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The web panel's view. Navigation stays in the panel, and each finished page runs the given
 * action before the callback hears of it.
 */
public class WebAdapterView extends WebView {

    /**
     * In WebPanelTest, this is where the panel's page script runs.
     */
    private final Runnable onPageFinished;

    public WebAdapterView(Context context, Runnable onPageFinished) {
        super(context);
        this.onPageFinished = onPageFinished;
    }

    /**
     * Each call replaces the client, so only the latest callback hears events.
     */
    public void loadMenu(int screenType, IWebCallback callback) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The action runs first, so the page has been adjusted by the time the game hears
                // of it.
                onPageFinished.run();
                callback.OnEvent("OnWebPageFinishedEvent", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The data reads as code, a space and the description, for example "-2
                // net::ERR_NAME_NOT_RESOLVED".
                callback.OnEvent("OnWebPageLoadFailedEvent", error.getErrorCode() + " " + error.getDescription());
            }
        });
    }

    /**
     * Leaves px free under the panel, for instance for a bottom banner.
     */
    public void setPaddingBottom(int px) {
        // These params replace any earlier ones and fit a FrameLayout parent such as the decor
        // view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = px;
        setLayoutParams(params);
    }
}
