/*
 * Shows a guide or news page in a WebView, with the source chosen from intent extras in init. For
 * type 100, a service URL is built from newsId, fetched with Retrofit and parsed with Jsoup, and
 * the first anchor's href is loaded. For other types, the url extra is loaded, or a default built
 * from type. Links open inside the same WebView, and a loading dialog covers each page load.
 */
package com.zenraren.aperider.features.personal.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserGuideWebActivity extends BaseActivity {
    private static final String TAG = "UserGuideWebActivity";

    /**
     * Jsoup selector and attribute used to pull the link out of the fetched news HTML.
     */
    private static final String TAG_A_HREF = "a";
    private static final String ATTRIBUTE_HREF = "href";
    private String newsId;
    private String url;
    /**
     * Defaults to 0 when the extra is absent; 100 selects the news path.
     */
    private int type = 0;
    private String title = null;
    private WebView web_view;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_guide_web;
    }

    @Override
    protected void init() {
        newsId = getIntent().getStringExtra("newsId");
        type = getIntent().getIntExtra("type", 0);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        if (type == 100){
            url = BuildConfig.server("https://app.bikeshare.example/service/other?requestType=50004&industryId=9&newsId=" + newsId);
            getBannerLink();
        }else {
            // For types other than 100, an explicit url extra takes precedence, and only an empty
            // one falls back to the URL built from type.
            if (TextUtils.isEmpty(url)) {
                url = BuildConfig.server("https://app.bikeshare.example/service/other?requestType=50001&industryId=9&type=" + type);
            }
        }
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.customer_service));
        // A title extra replaces the default customer service title.
        if (title != null){
            baseTitleText.setText(title);
        }

        web_view = (WebView) findViewById(R.id.user_guide_web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Paired with the dismiss in onPageFinished, so each page load shows the loading
                // dialog until it finishes.
                RequestDialog.show(UserGuideWebActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                RequestDialog.dismiss(UserGuideWebActivity.this);
            }
        });
        // 新闻详情页的地址由 getBannerLink 取得后再加载
        if (type!=100){
            web_view.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    private void getBannerLink() {
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class).bannerUrl(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                RequestDialog.dismiss(UserGuideWebActivity.this);
                ResponseBody body = response.body();
                // With no body, or no anchor in the HTML, nothing is loaded and the WebView stays
                // empty.
                if (body == null) return;
                Log.i(TAG, "TAGonResponse: " + body.toString());
                try {
                    // Reads the whole response as text, then takes the first <a> element and loads
                    // its href.
                    String html = body.string();
                    Document document = Jsoup.parse( html );
                    Element element = document.select( TAG_A_HREF ).first();
                    if (element == null) return;
                    web_view.loadUrl(element.attr( ATTRIBUTE_HREF ));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                RequestDialog.dismiss(UserGuideWebActivity.this);
                CommonUtils.serviceError(UserGuideWebActivity.this, t);
            }
        });
    }
}
