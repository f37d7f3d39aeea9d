/*
 * Makes one AsyncHttpClient per instance at construction and hands out that same client every
 * time.
 */
package com.wellarel.core;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Holds one AsyncHttpClient; callers set its timeout and cookie store.
 */
public class FinalAsyncHttpClient {
	private AsyncHttpClient client = new AsyncHttpClient();

	public AsyncHttpClient getAsyncHttpClient() {
		return client;
	}
}
