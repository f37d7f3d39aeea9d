/*
 * Adds a full-size WebView under the base activity's title and loads the shop page with JavaScript
 * on.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;

/** The shop: the web page at AppConfig.shopUrlString. */
@SuppressLint("SetJavaScriptEnabled")
public class ShopActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.label_shop);
		// The root of the layout is the WebView itself, so inflating the layout gives the view to
		// add.
		WebView webView = (WebView) View.inflate(this, R.layout.activity_shop, null);
		// MATCH_PARENT in both directions lets the page fill the whole content area.
		BaseContent.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		// links open in this page rather than in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AppConfig.shopUrlString);
	}
}
