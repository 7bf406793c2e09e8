/*
 * Shows a payment page in a WebView by POSTing the string passed in the launching intent under
 * PAYU_PARAM_KEY to a fixed checkout address, and shows a progress dialog while each page loads.
 * Leaving the screen by the title bar's left area or the back key sends a "payu_success" broadcast
 * and closes the activity.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.utils.RequestDialog;

import org.apache.http.util.EncodingUtils;

public class PayUWebActivity extends BaseActivity {

    private WebView webView;
    private String url;
    /**
     * Request body for the first page load, read once from the intent in initView.
     */
    private String payuParam;

    public static String PAYU_PARAM_KEY = "payuParam";

    @Override
    protected int getContentViewId() {
        return R.layout.payu_web_activity;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.payu_title));
        payuParam = getIntent().getStringExtra(PAYU_PARAM_KEY);
        // The checkout address is passed through BuildConfig.server before use.
        url = BuildConfig.server("https://secure.payu.ro/order/lu.php");
        webView = ((WebView) findViewById(R.id.payu_webview));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is loaded in this same WebView, and returning true
                // stops the system from opening another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                RequestDialog.show(PayUWebActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                RequestDialog.dismiss(PayUWebActivity.this);
            }
        });

        // The extra is turned into UTF-8 bytes and sent unchanged as the POST body.
        webView.postUrl(url, EncodingUtils.getBytes(payuParam, "UTF-8"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_layout){
            sendPayUResultBroadcast();
        }
    }

    private void sendPayUResultBroadcast(){
        //发送广播
        Intent intent = new Intent();
        intent.setAction("payu_success");
        sendBroadcast(intent);
        // finish() runs right after the broadcast, so any listener gets it as the screen closes.
        finish();
    }
    @Override
    public void onBackPressed() {
        // The broadcast is sent whether or not the payment completed.
        sendPayUResultBroadcast();
        super.onBackPressed();
    }
}
