/*
 * Shows the privacy policy page at FrontEngine.privacyPolicyUrl in a WebView with JavaScript
 * enabled, with a progress indicator until the page finishes loading.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Title: PrivacyPolicy
 * This class is used for displaying the privacy policy
 */
public class PrivacyPolicy extends Activity {

    private WebView webView;
    AppUtils loadingDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide-in-left, slide-out-right transition after the activity finishes.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);

        loadingDialog= new AppUtils();
        // The indicator is hidden again by PolicyWebViewClient.onPageFinished.
        loadingDialog.showProgress("show", PrivacyPolicy.this);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(FrontEngine.privacyPolicyUrl);

    }

    // Stop local links and redirects from opening in browser instead of WebView
    private class PolicyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading each requested URL in this view and returning true keeps navigation inside
            // the app. onPageFinished then runs for each page, hiding the progress each time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingDialog.showProgress("hide", PrivacyPolicy.this);
        }

    }

}
