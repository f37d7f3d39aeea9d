/*
 * Fetches the square shared list by posting to a fixed relative path on AppConfig.serverString,
 * reusing the cookie store from Global.
 */
package com.wellarel.social;

import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.impl.client.BasicCookieStore;

//获取评论的主类
public class Comments {
	
	String commentsAPI="daza_app/php/fetchSharedList.php?fetchType=square&language=*";
		
	void GetComments(AsyncHttpResponseHandler InHandler){//获取评论	
		AsyncHttpClient httpClient=new AsyncHttpClient();		
		String url=AppConfig.serverString+commentsAPI;
		BasicCookieStore cookieStore = Global.GetCookies();
		httpClient.setCookieStore(cookieStore);
		// Params are null because the query sits in commentsAPI; the call returns at once and
		// InHandler gets the response.
		httpClient.post(url, null, InHandler);	
	}
}
