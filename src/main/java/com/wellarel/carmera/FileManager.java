/*
 * Talks to the camera over HTTP with AsyncHttpClient and reports results to Handlers through
 * message codes: 0 when stopping the device fails, 99 on success and 1 when a list fetch fails.
 * FileList and DeleteOneFile first call stopDevice with an inner Handler. In FileList, any code
 * other than 0 goes on to getFileList, which reopens the device through openDevice afterwards. The
 * static helpers turn the date digits in a file name into a Unix timestamp in seconds and sort
 * models newest first.
 */
package com.wellarel.carmera;

import android.os.Handler;
import android.os.Message;

import com.wellarel.core.Global;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileManager{

	/**
	 * 文件转换时间戳
	 * @param user_time 时间
	 * @return 时间戳
	 */
	public static String dateToTimestamp(String user_time) {
		// Parses in the default time zone; on a parse failure the exception is printed and null is
		// returned.
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			// The first ten digits of a 13-digit millisecond value are its seconds; for example,
			// 1234567890123 becomes "1234567890".
			re_time = str.substring(0, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return re_time;
	}


	/**
	 * 文件排序
	 * @param modelList 视频 照片 信息列表
	 * @return 视频列表
	 */
	public static List<VideoPhotoModel> sortList(List<VideoPhotoModel> modelList,int type){
		// Null or empty input yields null, not an empty list.
		if (modelList == null || modelList.isEmpty()){
			return null;
		}

		for (int i = 0, len = modelList.size(); i < len; i++) {
			VideoPhotoModel model = modelList.get(i);

			String videoName = model.getName();
			// Names must hold yyyyMMddHHmmss digits before the last underscore once underscores
			// are removed, so "yyyy_MMdd_HHmmss_x" becomes "yyyyMMddHHmmss" and then "yyyy-MM-dd
			// HH:mm:ss". A name without an underscore or with too few digits makes substring
			// throw, and an unparsable date makes parseLong fail on null; both happen outside the
			// try.
			videoName = videoName.substring(0, videoName.lastIndexOf("_"))
					.replace("_", "");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(videoName.substring(0, 4)).append("-")
					.append(videoName.substring(4, 6)).append("-")
					.append(videoName.substring(6, 8)).append(" ");
			stringBuilder.append(videoName.substring(8, 10)).append(":")
					.append(videoName.substring(10, 12)).append(":")
					.append(videoName.substring(12, 14));
			modelList.get(i).setTimestamp(Long.parseLong(dateToTimestamp(stringBuilder.toString())));
		}
		try{
			Collections.sort(modelList,
					new Comparator<VideoPhotoModel>() {

						@Override
						public int compare(VideoPhotoModel o1,
										   VideoPhotoModel o2) {
							// Compares by sign instead of casting the difference to int, so large
							// gaps cannot overflow; larger timestamps sort first, giving newest
							// first.
							long value = o1.getTimestamp() - o2.getTimestamp();
							return value > 0 ? -1 : value == 0 ? 0 : 1;
						}
					});

		}catch (Exception e){
			return null;
		}

		return modelList;
	}



	/**
	 * 某张照片 图片      删除某一个
	 * @param callbackHandler
	 */
	public void DeleteOneFile(final String fileName ,final Handler callbackHandler) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only a 0 from stopDevice is forwarded to callbackHandler.
				if (msg.what == 0) {
					callbackHandler.sendEmptyMessage(0);
					return;
				}
				String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=4003&str="+fileName;
			}
		};
		stopDevice(handler);
	}


	/**
	 * 取得文件列表
	 */
	public void FileList(final int carmeraType,final Handler callbackHandler) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A 0 from stopDevice is forwarded; any other code goes on to fetch the list, and
				// its results reach the same callbackHandler.
				if (msg.what == 0) {
					callbackHandler.sendEmptyMessage(0);
					return;
				}
				getFileList(callbackHandler);
			}
		};
		stopDevice(handler);
	}
	/**
	 * 关停摄像头
	 */
	void stopDevice(final Handler callbackHandler) {
		// Command 2001 is sent with par=0 here and par=1 in openDevice; the reply is parsed as
		// XML.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
				String result = new String(responseBody);
				String encoding = "UTF-8";
				boolean cmdsuccess = false;
				// An empty body sends no message at all, and the same holds when the document or
				// its first child has no children.
				if (result.length() > 0) {
					try {
						Document doc = Global.ParXML(result, encoding);
						if (doc != null) {
							NodeList nodes = doc.getChildNodes();
							if (nodes.getLength() == 0) {
								return;
							}
							Node node = nodes.item(0);
							nodes = node.getChildNodes();
							if (nodes.getLength() == 0) {
								return;
							}
							// item(3) of the first child's child list also counts whitespace text
							// nodes; with fewer than four children it returns null, whose
							// getTextContent throws, and the catch turns that into a 0 reply.
							if (nodes.item(3).getTextContent().equals("0")) {
								cmdsuccess = true;
							}

						}
					} // 处理XML转换中的异常
					catch (Exception e) {
						e.printStackTrace();
					}
					// Any parse failure or a value other than "0" sends 0; a value of "0" sends
					// 99.
					if (!cmdsuccess) {
						callbackHandler.sendEmptyMessage(0);
					} else {
						callbackHandler.sendEmptyMessage(99);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
				// A network or HTTP failure sends 0.
				callbackHandler.sendEmptyMessage(0);
			}
		});
	}

	/**   
	 * 打开摄像头
	 */
	void openDevice() {
		// The response is ignored whether the request succeeds or fails.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=1";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

			}
		});
	}

	/**
	 * 获取文件列表
	 */
	void getFileList(final Handler mHandler) {
		String urlString = "";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
				// The whole response body is passed to the handler as a String in obj, with what
				// set to 99.
				String resuString = new String(responseBody);
				Message msgMessage = new Message();
				msgMessage.obj = resuString;
				msgMessage.what = 99;// 执行成功
				mHandler.sendMessage(msgMessage);
				// openDevice runs after the list fetch, whether it succeeds or fails.
				openDevice();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
				// A failure here reports 1, which callers can tell apart from stopDevice's 0.
				mHandler.sendEmptyMessage(1);
				openDevice();
			}
		});
	}
	
}
