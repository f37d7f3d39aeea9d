/*
 * Sends one HTTP GET to a stored address and reports the outcome on the default EventBus as a
 * DeleteFileEvent. The event holds the stored type and position, with true on success and false on
 * failure.
 */
package com.wellarel.carmera;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

/**
 * 发送请求，并通过 eventbus 通知界面刷新
 */
public class HttpCommand {
	private String path;
	private int position;
	private int type;

	public HttpCommand(String path, int type, int position) {
		this.path = path;
		this.type = type;
		this.position = position;
	}

	public HttpCommand() {
	}

	/**
	 * Each call builds a new client and returns at once; callers learn the result only from the
	 * posted event.
	 */
	public void execute() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(path, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// 发送事件刷新页面
				EventBus.getDefault().post(
						new DeleteFileEvent(type, position, true));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				System.out.println("");
				EventBus.getDefault().post(
						new DeleteFileEvent(type, position, false));
			}
		});

	}

}
