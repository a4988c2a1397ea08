package com.transsion.xuanniao.account.help.view;

import android.os.Bundle;
import android.webkit.WebView;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

/** Shows a page: extras {@code title} (a string resource id) and {@code url}. */
public class WebViewActivity extends BaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getIntExtra("title", 0));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
