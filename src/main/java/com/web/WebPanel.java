/*
 * Shows a web view on top of the current Unity activity's window and manages its lifetime. Each
 * public method posts its work to the UI thread and returns early when there is no current
 * activity. The posted tasks all share the single webView field. Init must run before LoadURL,
 * which does nothing while the field is null. LoadURL attaches the view to the decor view on first
 * use, and Destroy detaches and destroys it.
 */
package com.web;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebPanel {

    private WebAdapterView webView;

    public void Init(int screenType, int top, int bottom, IWebCallback callback) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.isDestroyed() || activity.isFinishing()) return;
            // A repeated Init detaches and destroys the previous view first, so only one view
            // stays on screen.
            WebAdapterView old = webView;
            if (old != null) {
                destroyWebView(old);
            }
            (webView = new WebAdapterView(activity, () -> {
                // Push page content (and the header label, if present) below the top inset, scaled by device pixel ratio
                String js = "(function() {" +
                        "    var dpr = window.devicePixelRatio || 1;" +
                        "    var adjustedPx = " + top + " / dpr;" +
                        "    document.body.style.paddingTop = adjustedPx + 'px';" +
                        "    var span = document.querySelector('.QTKDff');" +
                        "    if (!span) {" +
                        "        var header = document.querySelector('header#atIdViewHeader');" +
                        "        if (header) {" +
                        "            var div = header.querySelector('div[data-top-navigation=\"true\"]');" +
                        "            if (div) {" +
                        "                span = div.querySelector('a > span');" +
                        "            }" +
                        "        }" +
                        "    }" +
                        "    if (span) {" +
                        "        span.style.paddingTop = adjustedPx + 'px';" +
                        "    }" +
                        "})();";
                // The callback reads the webView field when it runs, not the instance it was built
                // for. The top inset is divided by the page's pixel ratio, so top 120 at ratio 3
                // gives 40px of padding.
                webView.evaluateJavascript(js, null);
            })).loadMenu(screenType, callback);
            webView.setPaddingBottom(bottom);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setLoadWithOverviewMode(true);
            s.setUseWideViewPort(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            s.setAppCacheEnabled(true);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            WebView.setWebContentsDebuggingEnabled(false);
        });
    }

    public void LoadURL(String url) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (webView == null) return;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            // Only the first load after each Init attaches the view. Later loads reuse it where it
            // is, and the decor view is assumed to be a FrameLayout.
            if (webView.getParent() == null) {
                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                decorView.addView(webView);
            }
            webView.loadUrl(url);
        });
    }

    public void Destroy() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Clearing the field first makes any LoadURL task queued after this one return early.
            // Calling Destroy twice passes null, which destroyWebView ignores.
            WebAdapterView view = webView;
            webView = null;
            destroyWebView(view);
        });
    }

    private void destroyWebView(WebAdapterView view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        // The view is removed from its parent before destroy is called on it.
        if (parent != null) {
            ((ViewGroup) parent).removeView(view);
        }
        view.destroy();
    }

}
