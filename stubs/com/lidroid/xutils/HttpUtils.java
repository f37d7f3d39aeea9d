package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Stand-in for xUtils' HttpUtils (not served): download() hands on to android-async-http and
 * writes the body to the target file; progress, success and failure reach the callback on the
 * calling (main) thread's looper.
 */
public class HttpUtils {
	private final AsyncHttpClient client = new AsyncHttpClient();

	public HttpHandler<File> download(String url, String target, final RequestCallBack<File> callBack) {
		return new HttpHandler<File>(client.get(url, new FileAsyncHttpResponseHandler(new File(target)) {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				callBack.onLoading(totalSize, bytesWritten, false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				callBack.onSuccess(new ResponseInfo<File>(file));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
				callBack.onFailure(new HttpException("HTTP " + statusCode, t), t.getMessage());
			}
		}));
	}
}
