/*
 * Shows a pull-to-refresh XListView of community posts that it fetches page by page from the
 * server's newest endpoint. The constructor registers itself as the list's listener and starts the
 * first request. requestData appends posts it does not already hold, onRefresh replaces the list
 * with the home page, and onLoadMore asks for the next page and appends it. All three read the
 * same JSON shape (message.image_path plus the first inner array of message.list) into maps in the
 * static datalistList, which MySimpleAdapter reads directly. Tapping a row's picture opens
 * CommunityViewActivity for that post.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "HandlerLeak", "ViewHolder" })
public class communitychomeNew implements XListView.IXListViewListener {
	// Keeps a row's child views, found once when the row is inflated, in the row's tag so that
	// recycled rows skip findViewById.
	private static class ViewHolder {
		ImageView iv_picture;
		TextView tv_title, tv_nickname, tv_create_time, tv_read_count;
		ImageView iv_head_pic;
	}

	// currentHomePageIndex is the page that the first load and every refresh ask for; the first
	// load lowers currentLastPageIndex by one when its page comes back empty.
	int currentHomePageIndex = 1, currentLastPageIndex = 1;
	private XListView listView;
	Context context;
	LinearLayout failLayout; // 下载失败
	LinearLayout loadLayout;// 下载进度
	SimpleAdapter adapter;
	int cpage;
	// Static, so every instance of this class shares one list. Each map holds one post under the
	// keys written by the three response handlers, and the adapter reads the list directly.
	static List<Map<String, Object>> datalistList = new ArrayList<Map<String, Object>>();
	Map<String, Object> cacheMap = new HashMap<String, Object>();
	Bitmap cachebiBitmap;
	Map<String, Object> cacheimageMap = new HashMap<String, Object>();

	// listView must be non-null, and the network request starts during construction, before the
	// constructor returns.
	public communitychomeNew(Context context, XListView listView) {
		this.context = context;
		this.listView = listView;
		cachebiBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.wellarel);
		listView.setXListViewListener(this);
		// 设置可以加载更多
		listView.setPullLoadEnable(true);
		// 设置刷新
		listView.setPullRefreshEnable(true);
		requestData();
	}

	private void requestData() {
		// Resetting cpage here means a later onLoadMore asks for page currentHomePageIndex + 1,
		// which is page 2 with the default of 1.
		cpage = currentHomePageIndex;
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = AppConfig.serverString + "daza_app/php/community/index.php?action=newest&language=zh_cn&page="
				+ cpage;
		// 得到一个cookie
		BasicCookieStore bcs = Global.GetCookies();
		// 设置cookie
		client.setCookieStore(bcs);
		// Requests carry the cookies held by Global; the handler runs later, so the list stays
		// empty until a response arrives.
		client.get(urlString, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// On a non-200 status, a failed request or a JSON error, the list and the adapter
				// are left as they were.
				if (statusCode == 200) {
					String result = new String(responseBody);
					Log.i("test", result);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(result);
						if (jsonObject.getInt("error") == 0) {
							// Posts are the first element of message.list, which is an array of
							// arrays; a missing key anywhere throws JSONException and drops the
							// rest of the page.
							JSONArray array = jsonObject
									.getJSONObject("message")
									.getJSONArray("list").getJSONArray(0);
							if (array.length() == 0) {
								currentLastPageIndex--;
							}
							boolean isexists;
							String imagepathString = jsonObject
									.getJSONObject("message").getString(
											"image_path");
							// Each incoming post is compared by id against every stored cid. For
							// example, if cid "42" is already listed, an incoming id "42" is
							// skipped and only unseen posts are added.
							for (int i = 0, len = array.length(); i < len; i++) {
								JSONObject json = array.getJSONObject(i);
								isexists = false;
								// 跳过列表中已有的条目
								for (int j = 0; j < datalistList.size(); j++) {
									if (datalistList.get(j).get("cid")
											.toString()
											.equals(json.getString("id"))) {
										isexists = true;
										break;
									}
								}
								if (!isexists) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("userIco", json.getString("profile"));
									map.put("userName", json.getString("owner"));
									map.put("nickname",
											json.getString("nickname"));
									map.put("addTime",
											json.getString("create_date"));
									map.put("infoImage",
											json.getString("media"));
									map.put("title",
											json.getString("text_content"));
									map.put("love",
											json.getString("read_count"));
									map.put("comments",
											json.getString("community"));
									map.put("comments",
											json.getString("community"));
									map.put("tag_id", json.getString("tag_id"));
									map.put("cid", json.getString("id"));
									map.put("imgpath", imagepathString);
									map.put("media", json.getString("media"));

									// The whole post JSON is kept as text so that the detail
									// screen receives every field, not just the ones copied above.
									map.put("data", json.toString());
									datalistList.add(map);
								}

							}
							// Builds and sets a new adapter after each successful response instead
							// of notifying the existing one.
							loadListView();
						}
					} catch (JSONException e) {

					}
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {

			}
		});

	}

	private void loadListView() {
		// The from and to arrays are empty because MySimpleAdapter.getView fills each row by hand.
		adapter = new MySimpleAdapter(context, datalistList,
				R.layout.listview_communityhome_new, new String[] {},
				new int[] {});

		listView.setAdapter(adapter);

	}

	// Nothing in this class assigns the two layouts, so both null checks guard against a null
	// field.
	void loadfail() {
		if (loadLayout != null) {
			loadLayout.setVisibility(View.GONE);
		}
		if (failLayout != null) {
			failLayout.setVisibility(View.VISIBLE);
		}
		// the pull that asked ends with the failure
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// A refresh restarts paging. For example, after pages 1 to 3 have loaded, cpage drops back
		// to 1, so the next load-more asks for page 2 again.
		cpage = currentHomePageIndex;
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = AppConfig.serverString + "daza_app/php/community/index.php?action=newest&language=zh_cn&page="
				+ cpage;
		// 得到一个cookie
		BasicCookieStore bcs = Global.GetCookies();

		// 设置cookie
		client.setCookieStore(bcs);
		client.get(urlString, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode != 200) {
					loadfail();
				} else {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("error") != 0) {
							loadfail();
						} else {
							String imagepathString = jsonObject
									.getJSONObject("message").getString(
											"image_path");
							JSONArray array = jsonObject
									.getJSONObject("message")
									.getJSONArray("list").getJSONArray(0);
							// The list is cleared only after message and its list have been read,
							// so an error response or a malformed top level keeps the old rows on
							// screen.
							datalistList.clear();

							for (int i = 0, len = array.length(); i < len; i++) {
								JSONObject json = array.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("userIco", json.getString("profile"));
								map.put("userName", json.getString("owner"));
								map.put("nickname", json.getString("nickname"));
								map.put("addTime", json.getString("create_date"));
								map.put("infoImage", json.getString("media"));
								map.put("title", json.getString("text_content"));
								map.put("love", json.getString("read_count"));

								map.put("comments", json.getString("community"));
								map.put("comments", json.getString("community"));

								map.put("tag_id", json.getString("tag_id"));
								map.put("cid", json.getString("id"));
								map.put("imgpath", imagepathString);
								map.put("media", json.getString("media"));
								map.put("data", json.toString());
								datalistList.add(map);
							}
							// The refresh indicator stops here on success, in onFailure on a
							// failed request, and in loadfail on a bad status or error code.
							listView.stopRefresh();
							// a first page that failed left no adapter
							if (adapter == null) {
								loadListView();
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				listView.stopRefresh();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// cpage advances before the request and is not lowered if the request fails, so the next
		// load-more asks for the page after this one.
		cpage++;
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = AppConfig.serverString + "daza_app/php/community/index.php?action=newest&language=zh_cn&page="
				+ cpage;
		// 得到一个cookie
		BasicCookieStore bcs = Global.GetCookies();

		// 设置cookie
		client.setCookieStore(bcs);
		client.get(urlString, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode != 200) {
					loadfail();
				} else {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("error") != 0) {
							loadfail();
						} else {
							String imagepathString = jsonObject
									.getJSONObject("message").getString(
											"image_path");
							JSONArray array = jsonObject
									.getJSONObject("message")
									.getJSONArray("list").getJSONArray(0);
							// New posts are appended without the cid check that requestData makes.
							for (int i = 0, len = array.length(); i < len; i++) {
								JSONObject json = array.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("userIco", json.getString("profile"));
								map.put("userName", json.getString("owner"));
								map.put("nickname", json.getString("nickname"));
								map.put("addTime", json.getString("create_date"));
								map.put("infoImage", json.getString("media"));
								map.put("title", json.getString("text_content"));
								map.put("love", json.getString("read_count"));

								map.put("comments", json.getString("community"));
								map.put("comments", json.getString("community"));

								map.put("tag_id", json.getString("tag_id"));
								map.put("cid", json.getString("id"));
								map.put("imgpath", imagepathString);
								map.put("media", json.getString("media"));
								map.put("data", json.toString());
								datalistList.add(map);
							}
							listView.stopLoadMore();
							// a first page that failed left no adapter
							if (adapter == null) {
								loadListView();
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				listView.stopLoadMore();

			}
		});
	}

	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		@Override
		public int getCount() {
			// The count and the items come from the static list, not from the list passed to the
			// constructor, so they follow changes made by any instance.
			return datalistList.size();
		}

		@Override
		public Object getItem(int position) {
			return datalistList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row is inflated only when the ListView has no view to recycle; a recycled row
			// brings its ViewHolder back through its tag.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.listview_communityhome_new, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.textView4);
				viewHolder.tv_nickname = (TextView) convertView
						.findViewById(R.id.rightLabel);
				viewHolder.tv_create_time = (TextView) convertView
						.findViewById(R.id.textView2);
				viewHolder.iv_picture = (ImageView) convertView.findViewById(R.id.pimg_mult);
				viewHolder.tv_read_count = (TextView) convertView.findViewById(R.id.tv_read_count);
				viewHolder.iv_head_pic = (ImageView) convertView.findViewById(R.id.imageView5);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = datalistList.get(position);
			viewHolder.tv_title.setText(map.get("title").toString());
			viewHolder.tv_nickname.setText(map.get("nickname").toString());
			viewHolder.tv_create_time.setText(map.get("addTime").toString());
			viewHolder.tv_read_count.setText(map.get("love").toString());
			// Images are cached on disk only, decoded as RGB_565 (two bytes per pixel instead of
			// four for ARGB_8888), and downsampled by whole-number factors to save memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(false).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
			// 视频(m3u8)显示同名的jpg封面
			if (map.get("media").toString().contains("m3u8")) {
				// For example, imgpath "img/" and media "v/1.m3u8" give "img/v/1.jpg". replace
				// swaps every "m3u8" in the string, not just the extension.
				ImageLoader.getInstance().displayImage(map.get("imgpath").toString() + map.get("media").toString().replace("m3u8", "jpg"), viewHolder.iv_picture, options);
			}else {
				ImageLoader.getInstance().displayImage(map.get("imgpath").toString() + map.get("media").toString(), viewHolder.iv_picture, options);
			}
			// The avatar URL is used exactly as the server sent it, without the imgpath prefix.
			ImageLoader.getInstance().displayImage(map.get("userIco").toString(), viewHolder.iv_head_pic, options);
			// The listener is set on every bind, so a recycled row opens the post it currently
			// shows, through the final map it captures.
			viewHolder.iv_picture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("cid", map.get("cid").toString());
					intent.putExtra("tid", map.get("tag_id").toString());
					// This extra joins imgpath with the raw media value, so for a video it carries
					// the m3u8 address, not the jpg cover shown in the row.
					intent.putExtra("imagepath", map.get("imgpath").toString() + map.get("media").toString());
					intent.putExtra("data", map.get("data").toString());
					intent.setClass(context, CommunityViewActivity.class);
					context.startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
