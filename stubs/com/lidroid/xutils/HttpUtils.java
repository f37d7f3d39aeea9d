package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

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
 * main thread.
 */
public class HttpUtils {
	private final AsyncHttpClient client = new AsyncHttpClient();

	public HttpHandler<File> download(String url, String target, final RequestCallBack<File> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		FileAsyncHttpResponseHandler h = new FileAsyncHttpResponseHandler(new File(target)) {
			@Override
			public void onProgress(final long bytesWritten, final long totalSize) {
				main.post(() -> callBack.onLoading(totalSize, bytesWritten, false));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, final File file) {
				main.post(() -> callBack.onSuccess(new ResponseInfo<File>(file)));
			}

			@Override
			public void onFailure(final int statusCode, Header[] headers, final Throwable t, File file) {
				main.post(() -> callBack.onFailure(new HttpException("HTTP " + statusCode, t), t == null ? null : t.getMessage()));
			}
		};
		h.setUsePoolThread(true);
		return new HttpHandler<File>(client.get(url, h));
	}
}
