/*
 * Fetches an advertisement list from the server and shows it as a looping, auto-scrolling image
 * pager. initialize issues an asynchronous GET; its callbacks parse the JSON into maps of image
 * URL and link, or add one placeholder entry with empty strings on any failure, and then call
 * createFramet. createFramet builds the image pages, adding one extra page before and after for
 * wrap-around, and hands them to CycleViewPager with a click listener that opens the entry's link.
 * loadimage separately downloads an image, decodes it on a thread pool and posts the bitmap to
 * imageHandler.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.wellarel.core.AppConfig;
import com.wellarel.core.CycleViewPager;
import com.wellarel.core.Utils;
import com.wellarel.entity.ADInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context, pager and the three parallel lists filled per load; adlistList is the source
 * that infos, views and click lookups are indexed against.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class AD {
	Context context;
	CycleViewPager cycleViewPager;
	List<ImageView> views = new ArrayList<ImageView>();
	List<ADInfo> infos = new ArrayList<ADInfo>();
	List<Map<String, Object>> adlistList = new ArrayList<Map<String, Object>>();
	private String linkUrl;

	ExecutorService threadpool = null;
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

		}
	};

	// The lists are cleared first so a repeated call does not append pages to a previous load.
	public void initialize(Context context, CycleViewPager cycleViewPager,
			String ssid) {
		this.context = context;
		this.cycleViewPager = cycleViewPager;
		adlistList.clear();
		views.clear();
		infos.clear();
		AsyncHttpClient client = new AsyncHttpClient();
		String url = AppConfig.serverString + "demo_app/php/ad/getAdList.php?language=zh_cn";
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A non-200 status, a non-zero error field, an empty list or a JSON parse error
				// all fall through to the placeholder below, so createFramet always gets at least
				// one entry.
				if (statusCode == 200) {
					String content = new String(responseBody);
					try {
						JSONObject obj = new JSONObject(content);
						int error = obj.getInt("error");
						if (error == 0) {
							obj = obj.getJSONObject("message");
							JSONArray adlist = obj.getJSONArray("list");

							String simagepathString = obj
									.getString("image_path");
							int len = adlist.length();
							if (len > 0) {
								for (int i = 0; i < len; i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject item = adlist.getJSONObject(i);
									// The full image URL is the server's image_path prefix
									// concatenated with each item's image value.
									map.put("imageurl",
											simagepathString
													+ item.get("image"));
									map.put("link", item.getString("link"));
									adlistList.add(map);
								}
								createFramet();
								// Returning here keeps the placeholder from being appended after
								// real entries.
								return;
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 无广告数据时使用空占位
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imageurl", "");
				map.put("link", "");
				adlistList.add(map);
				createFramet();
			}

			// Network failure also yields a single placeholder, so the pager still shows one blank
			// page.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, java.lang.Throwable error) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imageurl", "");
				map.put("link", "");
				adlistList.add(map);
				createFramet();
			}

		});
	}

	// Decoding and compression run on a lazily created fixed pool of five threads; the result is
	// posted as a message whose obj is a map holding the target view and the bitmap.
	void loadimage(String url, final ImageView img) {
		if (img == null)
			return;
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(final int statusCode, Header[] headers,
					final byte[] binaryData) {
				if (statusCode == 200) {
					try {

						if (threadpool == null) {
							threadpool = Executors.newFixedThreadPool(5);
						}
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bmpBitmap = BitmapFactory
										.decodeByteArray(binaryData, 0,
												binaryData.length);
								if (bmpBitmap != null) {
									bmpBitmap = Utils
											.compressBitmap(bmpBitmap);
									Map<String, Object> mmapMap = new HashMap<String, Object>();
									mmapMap.put("imageview", img);
									mmapMap.put("bitmap", bmpBitmap);
									android.os.Message msMessage = new android.os.Message();
									msMessage.obj = mmapMap;
									imageHandler.sendMessage(msMessage);
								}
							}
						});
                        threadpool.execute(thread);
					} catch (Exception e) {
						Log.d("communitychome.loadimage", e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
			
			}
		});

	}

	// Requires adlistList to be non-empty, since it reads the first and last entries. With entries
	// A, B, C the views are C, A, B, C, A: one page per entry plus a copy of the last at the front
	// and of the first at the end.
	void createFramet(){
		for (int i = 0; i < adlistList.size(); i++) {
			Map<String, Object> map = adlistList.get(i);
			ADInfo info = new ADInfo();
			info.setUrl(map.get("imageurl").toString());
			info.setContent("\u037c\u01ac-->" + i);
			infos.add(info);
		}

		// 首尾各加一页用于循环滚动
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		views.add(imageView);
		String imageurl = adlistList.get(adlistList.size() - 1).get("imageurl")
				.toString();
		// These options (disk cache only, RGB_565, sampled scaling) apply to the leading and
		// middle pages; the trailing page is loaded without them.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// A placeholder's empty URL skips loading, leaving a blank view.
		if (imageurl.length() > 0)
			ImageLoader.getInstance().displayImage(imageurl, imageView, options);

		for (int i = 0; i < infos.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			views.add(iv);
			imageurl = adlistList.get(i).get("imageurl").toString();
			if (imageurl.length() > 0)
				ImageLoader.getInstance().displayImage(imageurl, iv, options);
		}
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		views.add(imageView);
		Map<String, Object> map = adlistList.get(0);
		imageurl = map.get("imageurl").toString();
		if (imageurl.length() > 0)
			ImageLoader.getInstance().displayImage(imageurl, imageView);
		linkUrl = map.get("link").toString();
		cycleViewPager.setCycle(true);
		cycleViewPager.setData(context,views, infos,
				new CycleViewPager.ImageCycleViewListener() {
					@Override
					public void onImageClick(ADInfo info, int postion, View imageView) {
						// Subtracts one because the listener's position counts the leading wrap
						// page, so position 1 reads the first entry.
						String link = adlistList.get(postion - 1).get("link").toString();
						try {
							// Placeholder entries have an empty link, so clicking them does
							// nothing.
							if(link.length() != 0){
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(link);
								intent.setData(content_url);
								context.startActivity(intent);
							}
						} catch (Exception e) {
							final String path = AppConfig.appCachePath
									+ System.currentTimeMillis() + ".txt";
							Utils.addLog(path, "AD: " + e.getMessage()
									+ "\r\n");
						}
					}
				});
		// Turns on automatic advancing with an interval value of 2000 and centers the page
		// indicator.
		cycleViewPager.setWheel(true);
		cycleViewPager.setTime(2000);
		cycleViewPager.setIndicatorCenter();

	}
}
