/*
 * Holds one shared asynchronous HTTP client, which the static block builds and tunes once. The
 * static methods pass GET, POST, download and cancel calls straight to that client, and one method
 * checks whether a network is available. All requests sent through these methods share the same
 * timeouts and connection pool. getAsyncHttpClient hands out that same instance to other callers.
 */
package com.wellarel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {
	/**
	 * Created once in the static initializer and not reassigned in this class, so every static
	 * method and every caller of getAsyncHttpClient works with this single instance.
	 */
	private static AsyncHttpClient client = null;// 客户端实例
	
	static {// 初始时实例化对象
		// Each request runs in a context of its own over the client's shared one: on one shared
		// context, concurrent requests read each other's connection and fail.
		client = new AsyncHttpClient() {
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
					String contentType, ResponseHandlerInterface responseHandler, Context context) {
				// Wrapping the given context makes a child context. Its attribute lookups fall
				// back to the shared parent, while attributes set during a request stay in the
				// child.
				return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
			}
		};
		// Each limit here is 60 * 1000 = 60000 ms, one minute.
		client.setConnectTimeout(60 * 1000);	//链接连接时间
		// Sets the socket read timeout directly on the underlying Apache client parameters rather
		// than through the async client's setters.
		client.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);	//链接等待时间
		client.setResponseTimeout(60 * 1000);	//服务器连接时间
		client.setTimeout(60 * 1000);
	}

	// 把构造方法私有，不让new对象
	private HttpUtils() 
	{	
	}

	/**
	 * 判断网络连接是否已开
	 *
	 * @param context	上下文对象实例
	 * @return	是否连接
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context gives false instead of an exception. Otherwise the result is true only
		// when an active network exists and reports itself available.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * @param context	上下文对象实例
	 * @param url		地址
	 * @param params	请求参数
	 * @param responseHandler	回调处理
	 */
	public static void get(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Passing the context ties the request to it, so cancel with that same context can stop it
		// later.
		getAsyncHttpClient().get(context, url, params, responseHandler);
	}

	/**
	 * @param url				地址
	 * @param params			请求参数
	 * @param responseHandler	回调处理
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Sends with no context attached, unlike the other overloads.
		getAsyncHttpClient().post(url, params, responseHandler);
	}

	public static void post(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		getAsyncHttpClient().post(context, url, params, responseHandler);
	}

	public static void post(Context context, String url, HttpEntity entity,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		// Sends the given entity as the body with the given content type, instead of form-encoded
		// params.
		getAsyncHttpClient().post(context, url, entity, contentType,
				responseHandler);
	}

	public static void cancel(Context context, boolean mayInterruptIfRunning) {
		// Cancels the requests that were started with this context; mayInterruptIfRunning is
		// passed through and decides whether requests already running are interrupted.
		getAsyncHttpClient().cancelRequests(context, mayInterruptIfRunning);
	}

	/**
	 * 下载指定文件
	 */
	public static void download(Context context, String url,
			AsyncHttpResponseHandler responseHandler) {
		// 用这个下载
		client.get(context, url, responseHandler);
	}

	/**
	 * Returns the same static instance, so any header, timeout or cookie-store change a caller
	 * makes applies to every later request sent through this class.
	 */
	public static AsyncHttpClient getAsyncHttpClient() {
		return client;
	}

}
