/*
 * Shows a news item by loading a bundled HTML page into a WebView. Once the page loads, the title
 * and desc extras from the starting intent are handed to the page's setTitle and setContent
 * scripts. The layout goes into BaseActivity's BaseContent container under a fixed title, and a
 * loading layout is shown until the page finishes.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;

import org.json.JSONObject;

//新闻详情WEBVIEW页面

@SuppressLint("SetJavaScriptEnabled")
public class NewViewActivity extends BaseActivity{
	
	WebView webView;
	LinearLayout progressLayout;
	String title = "";
	String content = "";
	TextView contentView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Title.setText(R.string.label_news_detail);
		
		LinearLayout newViewLayout =(LinearLayout) View.inflate(this, R.layout.view_newsview,null);
		
		BaseContent.addView(newViewLayout);
		
		Intent intent = this.getIntent();
		
		// Either extra may be absent. String.valueOf then turns null into the text "null" before
		// it is quoted.
		title = intent.getStringExtra("title"); 
		content = intent.getStringExtra("desc");
		
		progressLayout = (LinearLayout) newViewLayout.findViewById(R.id.newsloadingprogress);
		
		webView = (WebView) newViewLayout.findViewById(R.id.webView1);
		
		// JavaScript must be enabled for the setTitle and setContent calls made after loading.
		webView.getSettings().setJavaScriptEnabled(true); 
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		
		newViewLayout.setLayoutParams(params);
		
        webView.setWebViewClient(new WebViewClient(){      
	            @Override      
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {            
	            //重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边      
	            view.loadUrl(url);      
	            return true;      
	            }      

	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	// This runs for each finished page load, including links followed inside the
	            	// view, and each time it shows the WebView and resends both texts.
	            	progressLayout.setVisibility(View.GONE);
	            	webView.setVisibility(View.VISIBLE);
	            	// pass the texts as escaped JS string literals
	            	webView.loadUrl("javascript:setTitle(" + JSONObject.quote(String.valueOf(title)) + ")");
	             	webView.loadUrl("javascript:setContent(" + JSONObject.quote(String.valueOf(content)) + ")");
	                super.onPageFinished(view, url);
	            }

	        });      
        webView.setWebChromeClient(new WebChromeClient(){      
            
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		
        		super.onProgressChanged(view, newProgress);
        	}
        });      
	    		
        // The page loaded here must define the setTitle and setContent functions that
        // onPageFinished calls.
        webView.loadUrl("file:///android_asset/html/" + "main/newview.html");
        
        
	}
}
