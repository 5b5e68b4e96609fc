/*
 * Shows a privacy page bundled in the app's assets in a full-screen WebView with JavaScript turned
 * off, and destroys that WebView when the activity is destroyed.
 */
package com.ralsalin.protocol;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 用 WebView（禁用 JavaScript）打开 assets 内的隐私页。
 */
public class HealthPermissionsRationaleActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("file:///android_asset/public/privacy/index.html");
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroying the WebView before super.onDestroy frees its internal state, and nulling
            // it means a repeated call skips this block.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
