package com.lidroid.xutils.http;

import com.loopj.android.http.RequestHandle;

/** Stand-in for xUtils' HttpHandler (not served): cancel() stops the async-http request behind it. */
public class HttpHandler<T> {
	private final RequestHandle handle;

	public HttpHandler(RequestHandle handle) {
		this.handle = handle;
	}

	public void cancel() {
		handle.cancel(true);
	}
}
