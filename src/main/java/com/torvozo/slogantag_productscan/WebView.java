/*
 * Loads the URL from the "weblink" extra into an AdvancedWebView and tears the view down before
 * the activity itself is destroyed.
 */
package com.torvozo.slogantag_productscan;

import android.os.Bundle;

import im.delight.android.webview.AdvancedWebView;

/*
    Shows the advertised website in a web view
 */
public class WebView extends BaseActivity {
    String url;
    AdvancedWebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFrame(R.layout.activity_web_view);
        // The extra is passed to loadUrl as given, with no checks.
        url = getIntent().getStringExtra("weblink");

        mWebView = findViewById(R.id.webview);
        mWebView.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }
}
