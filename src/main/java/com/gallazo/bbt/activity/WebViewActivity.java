/*
 * A general web screen. It shows the title extra in the title bar and loads the url extra in a
 * WebView with JavaScript enabled.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallazo.bbt.R;
import com.gallazo.bbt.view.TitleBar;

/** 显示网页或本地页面，extras: url, title */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		TitleBar titleBar = (TitleBar) findViewById(R.id.custom_title);
		titleBar.setTiteText(getIntent().getStringExtra("title"));

		WebView webView = (WebView) findViewById(R.id.web_view);
		// WebView has JavaScript off by default, so pages that depend on scripts need this line.
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本界面打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
