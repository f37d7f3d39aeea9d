/*
 * Fetches the community album list from the server and shows it in an XListView, one row per topic
 * tag, each row with the tag name and up to two post previews. The constructor starts the first
 * request, whose JSON reply fills datalistList with one map per tag and then builds the adapter;
 * pull-to-refresh repeats the fetch and clears the per-tag cache. The adapter parses a tag's raw
 * post array on the first getView for that row, keeps up to four entries in cacheMap, and posts a
 * redraw so the next pass draws from the cache. Taps open either the tag page or a single post.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alririx.dzgz.R;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.wellarel.core.AppConfig;

@SuppressLint({"DefaultLocale", "HandlerLeak", "ViewHolder"})
public class communitychomeXiangCe implements XListView.IXListViewListener {

	private Context context;
	private XListView listView;
	// One map per tag, with keys id, tagname, data (the tag's raw post array) and imgpath (the
	// image root prefix); the adapter reads this list directly.
	private List<Map<String, Object>> datalistList = new ArrayList<Map<String, Object>>();
	private LinearLayout loadLayout, failLayout;
	SimpleAdapter adapter;
	// Keyed by the tag id as text; each value holds six four-slot String arrays (arrtitle,
	// arrread, arrcommunity, arrimagepath, arrviewid, arrviewdata), filled by getView's first pass
	// for that tag.
	Map<String, Object> cacheMap = new HashMap<String, Object>();
	Map<String, Object> cacheimageMap = new HashMap<String, Object>();

	// Image root from the latest reply handled by loadFromServerCategory; post images are this
	// prefix plus each entry's media value, and it is passed on to the post screen.
	private String root_imagepathString;
	
	// The list is empty on a new instance, so construction starts the first fetch with type 1,
	// which builds the adapter once data arrives. Setting the listener routes pull actions to
	// onRefresh and onLoadMore.
	public communitychomeXiangCe(Context context, XListView listView) {
		this.context = context;
		this.listView = listView;

		if (datalistList.size() > 0) {
			loadlistview();
		} else {
			loadFromServerCategory(1);

		}
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
	}

	// Type 1 builds a new adapter after parsing; any other value only notifies the existing one,
	// so it needs an earlier successful load. Only the first page is requested.
	private void loadFromServerCategory(final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		String albumURL = AppConfig.serverString + "example_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
		client.get(albumURL, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// Both indicators stop on any reply, since this request serves both the first load
				// and refresh.
				listView.stopLoadMore();
				listView.stopRefresh();

				if (statusCode == 200) {

					String result = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(result);
						int errorcode = jsonObject.getInt("error");
						if (errorcode == 0) {
							root_imagepathString = jsonObject
									.getJSONObject("message").getString(
											"image_path");
							JSONArray array = jsonObject.getJSONObject(
									"message").getJSONArray("list");
							// Cleared only once the reply has error 0 and a list array, so a
							// failed request keeps the rows already shown.
							datalistList.clear();
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								JSONObject tag = obj.getJSONObject("tag");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", tag.getInt("id"));
								map.put("tagname", tag.getString("tag"));
								map.put("data", obj.get("data"));
								map.put("imgpath", root_imagepathString);

								datalistList.add(map);

							}
							if (type == 1) {
								loadlistview();
							} else {
								adapter.notifyDataSetChanged();
							}

						} else {
							loadfail();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					loadfail();
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				listView.stopLoadMore();
				listView.stopRefresh();

				loadfail();
			}
		});

	}

	private void loadlistview() {
		adapter = new MySimpleAdapter(this.context, datalistList,
				R.layout.listivew_chome_gc, new String[] {}, new int[] {});
		listView.setAdapter(adapter);

	}

	// Swaps the loading view for the failure view, each only when it has been set; nothing else is
	// reset.
	private void loadfail() {
		if (loadLayout != null) {
			loadLayout.setVisibility(View.GONE);
		}
		if (failLayout != null) {
			failLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// Refresh runs two requests: this call parses into datalistList and builds a new adapter,
		// while the request below also clears both caches before parsing.
		loadFromServerCategory(1);

		AsyncHttpClient client = new AsyncHttpClient();
		String albumURL = AppConfig.serverString + "example_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
		client.get(albumURL, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {

					String result = new String(responseBody);
					// Clearing cacheMap makes getView parse each tag's posts again on the next
					// pass, so changed posts show up.
					datalistList.clear();
					cacheMap.clear();
					cacheimageMap.clear();

					Log.i("test", " onRefresh" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int errorcode = jsonObject.getInt("error");
						if (errorcode == 0) {
							// Unlike loadFromServerCategory, this keeps the image root local and
							// leaves root_imagepathString unchanged.
							String imagepathString = jsonObject
									.getJSONObject("message").getString(
											"image_path");
							JSONArray array = jsonObject.getJSONObject(
									"message").getJSONArray("list");
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								JSONObject tag = obj.getJSONObject("tag");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", tag.getInt("id"));
								map.put("tagname", tag.getString("tag"));
								map.put("data", obj.get("data"));
								map.put("imgpath", imagepathString);

								datalistList.add(map);

							}

							// a first load that failed left no adapter
							if (adapter == null) {
								loadlistview();
							} else {
								adapter.notifyDataSetChanged();
							}
							// Only this success path stops the refresh indicator here; the failure
							// handler below does nothing, leaving that to the first request's
							// handlers.
							listView.stopRefresh();

						} else {
							loadfail();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					loadfail();
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});

	}
	// Does no background work; onPostExecute, on the main thread, posts a message whose handler
	// reloads with type 0, which only notifies the existing adapter.
	class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			Handler cHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {

					loadFromServerCategory(0);
				};
			};
			cHandler.post(new Runnable() {
				@Override
				public void run() {
					cHandler.sendEmptyMessage(0);
				}
			});
		}
	}

	@Override
	public void onLoadMore() {
		listView.stopLoadMore();
	}

	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		/**
		 * Counts come from datalistList, and the empty from and to arrays mean SimpleAdapter binds
		 * nothing itself; getView does all the binding.
		 */
		@Override
		public int getCount() {
			return datalistList.size();
		}

		@Override
		public Object getItem(int position) {
			return datalistList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Holds the post entry being parsed during getView's first pass for a tag.
		 */
		private JSONObject fObject1;
		private String string;
		/**
		 * Each row is bound in two passes: the first call for a tag finds no cacheMap entry,
		 * parses its posts and posts a redraw, and later calls take the cached branch and draw up
		 * to two previews.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listivew_chome_gc,
						null);
				viewHolder = new ViewHolder();
				viewHolder.tagname = (TextView) convertView
						.findViewById(R.id.textView1);
				viewHolder.firstImageView = (ImageView) convertView
						.findViewById(R.id.ImageView01);
				viewHolder.secondImageView = (ImageView) convertView
						.findViewById(R.id.ImageView02);
				viewHolder.imageView5 = (ImageView) convertView
						.findViewById(R.id.imageView5);
				viewHolder.relativeLayout1 = (RelativeLayout) convertView
						.findViewById(R.id.rlmain1);
				viewHolder.relativeLayout2 = (RelativeLayout) convertView
						.findViewById(R.id.rlmain2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = datalistList.get(position);

			// Replaced on every bind, and it reads the item at click time, so a recycled row opens
			// the tag now at this position.
			convertView.findViewById(R.id.viewall).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Map<String, Object> map = datalistList.get(position);

					Intent intent = new Intent();
					intent.putExtra("tid", map.get("id").toString());
					intent.putExtra("tagname", map.get("tagname").toString());
					intent.setClass(context, CommunityHomeActivityV2.class);
					context.startActivity(intent);
				}
			});

			viewHolder.tagname.setText(map.get("tagname").toString());

			// Cleared so a recycled row does not keep the previous tag's images while new ones
			// load or before the first pass has drawn.
			viewHolder.firstImageView.setImageBitmap(null);
			viewHolder.secondImageView.setImageBitmap(null);
			
			final ImageView[] imageViews = { viewHolder.firstImageView,
					viewHolder.secondImageView };
			final RelativeLayout[] rls = { viewHolder.relativeLayout1,
					viewHolder.relativeLayout2 };

			// Disk cache only, RGB_565 at two bytes per pixel and power-of-two downsampling, which
			// keeps list thumbnails small in memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
			
			// Cache key for this tag; the same id goes to both click targets as tid.
			String ccid = map.get("id").toString();

			if (cacheMap.get(ccid) != null) {
				Map<String, Object> ccMap = (Map<String, Object>) cacheMap
						.get(ccid);
				String[] titles = (String[]) ccMap.get("arrtitle");
				String[] communitys = (String[]) ccMap.get("arrcommunity");
				final String[] imagepaths = (String[]) ccMap.get("arrimagepath");
				String[] viewids = (String[]) ccMap.get("arrviewid");
				final String[] viewdatas = (String[]) ccMap.get("arrviewdata");

				// only the first two cached entries have views in the row
				for (int i = 0; i < titles.length - 2; i++) {
					
					// Copied so the click handler keeps this slot's index after the loop moves on.
					final int index = i;
					Log.i("test", "imagepaths[i]="+imagepaths[i]);
					// Slots beyond the number of entries stay "" and show the bundled placeholder
					// with no tap handler (a recycled row drops the one it had).
					if (TextUtils.isEmpty(imagepaths[i])) {
						
						ImageLoader.getInstance().displayImage("assets://nopost.png", imageViews[i], options);
						imageViews[i].setOnClickListener(null);

					}else {
						ImageLoader.getInstance().displayImage(imagepaths[i],
								imageViews[i], options);

					}

					((TextView) rls[i].getChildAt(1)).setText(titles[i]);
					// The row layout is read by position: child 1 of each block is its title, and
					// child 2 holds a nested layout whose second view shows the tag name.
					LinearLayout llLayout = (LinearLayout) rls[i].getChildAt(2);
					((TextView) ((LinearLayout) llLayout.getChildAt(0))
							.getChildAt(1)).setText(map.get("tagname")
							.toString());

					// Only real posts get a tap handler, which opens the post with its id, the tag
					// id, the image root, the full image path and the entry's whole JSON as data.
					if (!TextUtils.isEmpty(imagepaths[i])) {
						
					imageViews[i]
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent();
									intent.putExtra("cid", viewids[index]);
									intent.putExtra("tid", map.get("id").toString());
									intent.putExtra("root_imagepathString",
											root_imagepathString);
									intent.putExtra("imagepath",
											imagepaths[index]);
									intent.putExtra("data", viewdatas[index]);
									intent.setClass(context,
											CommunityViewActivity.class);
									context.startActivity(intent);
								}
							});
					
					}

				}

			} else {

				// first pass for this tag: parse its entries into the cache, then redraw
				Map<String, Object> ccMap = new HashMap<String, Object>();
				// Four slots each, empty or "0" until parsed; the map holds these same array
				// objects, so filling them below also updates the cached entry.
				final String[] titles = { "", "", "", "" };
				ccMap.put("arrtitle", titles);
				String[] reads = { "0", "0", "0", "0" };
				ccMap.put("arrread", reads);

				String[] communitys = { "0", "0", "0", "0" };
				ccMap.put("arrcommunity", communitys);

				final String[] imagepaths = { "", "", "", "" };
				ccMap.put("arrimagepath", imagepaths);

				String[] viewids = { "", "", "", "" };
				ccMap.put("arrviewid", viewids);

				final String[] viewdatas = { "", "", "", "" };
				ccMap.put("arrviewdata", viewdatas);

				// Stored before parsing, so a parse failure still leaves an entry and later passes
				// draw placeholders instead of parsing again.
				cacheMap.put(ccid, ccMap);

				Map<String, Object> map2 = datalistList.get(position);
				try {
					JSONArray array = new JSONArray(map2.get("data")
							.toString());
					// Keeps at most four entries; a tag with six posts fills slots 0 to 3 and
					// drops the other two.
					int count = Math.min(array.length(), titles.length);
					for (int i = 0; i < count; i++) {

						fObject1 = array.getJSONObject(i);
						String imagepath = fObject1.getString("media");
						// The root and media value are joined with no separator added, so root
						// "img/" and media "a.jpg" give "img/a.jpg".
						imagepath = map2.get("imgpath").toString() + imagepath;

						titles[i] = fObject1.getString("text_content");
						reads[i] = fObject1.getString("read_count");
						communitys[i] = fObject1.getString("community");
						imagepaths[i] = imagepath;
						viewids[i] = fObject1.get("id").toString();
						viewdatas[i] = fObject1.toString();
						cacheMap.put(ccid, ccMap);

						// The redraw makes the next getView for this row take the cached branch,
						// which draws the images and titles. It is posted: a list ignores layout
						// requests made while it lays out its rows.
						listView.post(new Runnable() { public void run() { adapter.notifyDataSetChanged(); } });
					}
					// A topic with no posts is redrawn too, so its row drops what a recycled row showed.
					if (count == 0) {
						listView.post(new Runnable() { public void run() { adapter.notifyDataSetChanged(); } });
					}
				} catch (JSONException e) {

					e.printStackTrace();
					// Here the redraw is requested directly rather than posted; the cache entry
					// keeps any slots filled before the error.
					notifyDataSetChanged();
				}

			}

			return convertView;
		}

	}

	// Views found once per inflated row and kept in the row's tag, so recycled rows skip
	// findViewById.
	private class ViewHolder {
		TextView tagname;
		ImageView firstImageView, secondImageView, imageView5;
		RelativeLayout relativeLayout1, relativeLayout2;

	}
}
