/*
 * Opens a full-screen WebView on the page named by the "url" extra. Scripts are enabled, and a
 * JSInterface object is reachable from them as "Android".
 */
package org.torteren.mobilevaani.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.torteren.mobilevaani.helper.JSInterface;

/**
 * Shows the page of the "url" extra, with JSInterface given to its scripts.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSInterface(this), "Android");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
