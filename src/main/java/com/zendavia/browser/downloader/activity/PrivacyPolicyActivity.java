package com.zendavia.browser.downloader.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavia.browser.downloader.R;

import unnamed.BaseActivity;

/**
 * Shows the privacy policy page, whose address is the privacy_policy_url setting.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.privacy_policy_url));
    }
}
