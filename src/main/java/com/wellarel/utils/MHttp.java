/*
 * Offers two request styles behind callback interfaces keyed by an int request code. connect posts
 * form params with a fresh client that uses the app-wide cookie store and returns the body as
 * text. downLoadFile fetches raw bytes through the shared client from HttpUtils. Each callback
 * gets back the requestCode its caller passed, so one listener can tell several requests apart.
 * The download is skipped while OperateService.isCancelRequest is set.
 */
package com.wellarel.utils;

import android.content.Context;

import com.wellarel.bluetooth.ble.OperateService;
import com.wellarel.core.Global;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class MHttp {
	/**
	 * Replaced by a new client on each connect call, so it refers only to the client of the most
	 * recent post.
	 */
	public static AsyncHttpClient client;
	private MHttp(){
	}
	
	public interface HttpCallback{
		void success (int requestCode,String response);
		void fail (int requestCode,int statusCode, Throwable e,String response);
	}
	
	public static void connect(Context context,String url,RequestParams params,final int requestCode,final HttpCallback callback){
		// A null params becomes an empty set, so the post still goes out, just with no fields.
		if(params==null){
			params=new RequestParams();
		}
		// Each new client is given Global.myCookieStore, so cookies kept from earlier responses go
		// out with this post and new ones are stored there.
		client=new AsyncHttpClient();
		client.setCookieStore(Global.myCookieStore);
		client.post(context, url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				System.out.println("onSuccess response:"+response);
				// callback must not be null; it receives the same requestCode that was passed to
				// connect.
				callback.success(requestCode, response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				System.out.println("onFailure response:"+response+"statusCode:"+statusCode);
				e.printStackTrace();
				System.out.println("fail--end");
				callback.fail(requestCode, statusCode, e, response);
			}
		});
	}
	
	public interface DownloadHttpCallback{
		void onDownloadSuccess (int requestCode,byte[] responseBody);
		void onDownLoadFail (int requestCode,int statusCode, Throwable e, String result);
	}
	
	/**
	 * 下载文件  只能下载小文件。。。
	 * @param context
	 * @param requestCode
	 * @param url
	 * @param callback
	 */
	public static void downLoadFile(Context context,final int requestCode,String url,final DownloadHttpCallback callback){
		
		// While this flag is set only a debug line is logged, and the callback is never called.
		if (OperateService.isCancelRequest) {
			Util.showPrintMsg("\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}else {
			HttpUtils.getAsyncHttpClient().get(context, url, new AsyncHttpResponseHandler(){		//用这个下载
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					callback.onDownloadSuccess(requestCode, responseBody);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
					// Stays an empty string when the failure carried no body, so the callback
					// never receives null as the result.
					String result = "";
					if (responseBody != null) {
						result = new String(responseBody);
					}
					callback.onDownLoadFail(requestCode, statusCode, e, result);
				}
				
			});
		}
		
	
		
	}
	
}
