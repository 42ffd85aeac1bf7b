package com.web;

import com.zenvano.view.KiwiWebViewActivity;

/**
 * The game's callback for the web panel's page events.
 */
public interface IWebCallback extends KiwiWebViewActivity.WebViewCallback {
}
