/*
 * Screen that loads the page whose URL is passed in the intent, titled with a string resource id
 * from the intent. A loading dialog shows from onCreate until a page finishes loading; then the
 * dialog is dismissed and the WebView is made visible.
 */
package com.talvovia.icookie.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvovia.icookie.R;
import com.talvovia.icookie.widget.LoadingDialog;

public class WebViewActivity extends ServiceAlertActivity {

    private LoadingDialog loadingDialog;
    private WebView webView;

    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // progressbar end
            loadingDialog.dismiss();
            webView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // exception.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview);

        // The title extra is a string resource id passed straight to setTitle.
        int titleId = getIntent().getIntExtra("Extra_Webview_Name", 1);
        getActionBar().setTitle(titleId);

        loadingDialog = LoadingDialog.showProgress(this, "", true);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(pageClient);

        WebSettings webSettings = webView.getSettings();
        // The cache is skipped so each visit fetches the page again, and JavaScript is enabled.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("Extra_Webview_Url");
        webView.loadUrl(url);
    }

    @Override
    public void onTxPower(String deviceAddress, int txPower) {

    }
}
