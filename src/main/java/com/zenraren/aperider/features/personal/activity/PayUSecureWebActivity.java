/*
 * Loads the URL given in the PAYU_REDIRECT_URL_KEY intent extra into a WebView with JavaScript
 * enabled. Leaving through the title_left_layout view or the back key broadcasts the
 * "payu_success" action and finishes the activity.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;

public class PayUSecureWebActivity extends BaseActivity {

    public static String PAYU_REDIRECT_URL_KEY = "PAYU_REDIRECT_URL_KEY";

    private WebView webView;

    private String url;

    @Override
    protected int getContentViewId() {
        return R.layout.payu_web_activity;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.payu_title));
        url = getIntent().getStringExtra(PAYU_REDIRECT_URL_KEY);
        webView =  findViewById(R.id.payu_webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        // super.onClick is not called, so only the title_left_layout click is handled here.
        if (view.getId() == R.id.title_left_layout) sendPayUResultBroadcast();
    }

    private void sendPayUResultBroadcast(){
        Intent intent = new Intent();
        intent.setAction("payu_success");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The broadcast is sent and finish() called before the default back handling runs.
        sendPayUResultBroadcast();
        super.onBackPressed();
    }
}
