/*
 * Fetches a list of album topics from the community server and shows them in a pull-to-refresh
 * XListView, with up to two picture posts per topic row. Each topic in the reply becomes a map
 * with id, tagname, raw data and image root, kept in datalistList, which is both the adapter's
 * source and what getView reads. On a topic's first bind, getView parses its data into four-slot
 * string arrays cached in cacheMap under the topic id, then asks for a rebind; later binds draw
 * from that cache. Tapping a row opens the topic screen, and tapping a picture opens that post.
 * Pull-to-refresh clears the list and caches before reloading.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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
import com.wellarel.utils.NetsConstant;

/**
 * 有显示图片和文字
 *
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak", "ViewHolder" })
public class communitychomeXiangCe1 implements XListView.IXListViewListener{
	// Used to inflate rows and to start the topic and post activities.
	private Context context;
	private List<Map<String, Object>> datalistList = new ArrayList<Map<String, Object>>();
	SimpleAdapter adapter;
	private XListView listView;
	private LinearLayout loadLayout;
	private LinearLayout failLayout;
	private String root_imagepathString;
	// Topic id string mapped to a map of per-slot arrays (arrtitle, arrimagepath, arrviewid,
	// arrviewdata and others); an entry exists from a topic's first bind until refresh clears it.
	Map<String, Object> cacheMap = new HashMap<String, Object>();
	// Emptied together with cacheMap on refresh.
	Map<String, Object> cacheimageMap = new HashMap<String, Object>();
	public communitychomeXiangCe1(Context context,XListView listView) {
		this.context=context;
		this.listView=listView;
		// The list is created empty just above, so construction starts a fetch with type 1, which
		// builds and sets the adapter once the reply arrives.
		if (datalistList.size() > 0) {
			loadlistview();
		} else {
			loadFromServerCategory(1);
		}
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
	}

	// Type 1 builds a new adapter on success; any other value only notifies the existing one, so
	// it needs loadlistview to have run first.
	private void loadFromServerCategory(final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				listView.stopLoadMore();
				listView.stopRefresh();
				// A non-200 reply, an error field other than 0 and a transport failure all go to
				// loadfail; a JSONException is only printed.
				if (statusCode != 200) {
					loadfail();
				} else {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						String errorString = jsonObject.getInt("error") + "";
						if (!errorString.equals("0")) {
							loadfail();
						} else {
							// Kept in a field so a tapped post can pass the image root on to
							// CommunityViewActivity.
							root_imagepathString = jsonObject.getJSONObject(
									"message").getString("image_path");
							JSONArray array = jsonObject.getJSONObject(
									"message").getJSONArray("list");
							datalistList.clear();
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								JSONObject tag = obj.getJSONObject("tag");

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", tag.getInt("id"));
								map.put("tagname", tag.getString("tag"));
								// The data value is stored unparsed; getView later turns it back
								// into a string and parses it as a JSONArray of posts.
								map.put("data", obj.get("data"));
								// Each row carries the image root so getView can build full image
								// URLs by plain concatenation.
								map.put("imgpath", root_imagepathString);
								datalistList.add(map);
							}
							if (type == 1) {
								loadlistview();
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				listView.stopLoadMore();
				listView.stopRefresh();
				loadfail();
			}
		});
	}

	// The from and to arrays are empty because getView binds every child itself instead of
	// SimpleAdapter's key mapping.
	private void loadlistview() {
		adapter = new MySimpleAdapter(context, datalistList,
				R.layout.listivew_chome_gc, new String[] {}, new int[] {});
		listView.setAdapter(adapter);
	}

	// Holds a row's child views, found once at inflate time and stored as the row's tag so a
	// recycled row skips the lookups.
	private class ViewHolder {
		TextView tagname;
		ImageView firstImageView;
		ImageView secondImageView;
		ImageView imageView5;
		RelativeLayout relativeLayout1;
		RelativeLayout relativeLayout2;
	}

	// The background step does no work; onPostExecute runs on the main thread, posts a runnable
	// that sends an empty message, and the handler reacts with a type 0 fetch that refreshes the
	// existing adapter.
	class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// 一个Handler来绑定主线程
			@SuppressWarnings("HandlerLeak")
			Handler cHandler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					loadFromServerCategory(0);
				}
			};
			// 在要执行的地方使用如下方法实现主线程的变更
			cHandler.post(new Runnable() {

				@Override
				public void run() {
					cHandler.sendEmptyMessage(0);

				}
			});
		}
	}

	class MySimpleAdapter extends SimpleAdapter {
		private JSONObject jsonObject;
		private String text;
		/**
		 * Images are cached on disk but not in memory, decoded as RGB_565 at two bytes per pixel
		 * and downsampled by whole-number factors to save memory.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片的解码类型
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		@Override
		public int getCount() {
			// Count and items come straight from datalistList, the same list handed to the
			// superclass.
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listivew_chome_gc, null);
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
			Map<String, Object> map = datalistList
					.get(position);
			// The tapped row's map is looked up again at click time by position, so the intent
			// carries the topic id and name held in the list at that moment.
			convertView.findViewById(R.id.viewall).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Map<String, Object> map = datalistList
									.get(position);
							Intent intent = new Intent();
							intent.putExtra("tid", map.get("id").toString());
							intent.putExtra("tagname", map.get("tagname")
									.toString());
							intent.setClass(context,
									CommunityHomeActivityV2.class);
							context.startActivity(intent);
						}
					});
			viewHolder.tagname.setText(map.get("tagname").toString());
			// Clearing both images keeps a recycled row from showing the previous topic's pictures
			// while new ones load.
			viewHolder.firstImageView.setImageBitmap(null);
			viewHolder.secondImageView.setImageBitmap(null);
			
			ImageView[] imageViews = new ImageView[2];
			imageViews[0] = viewHolder.firstImageView;
			imageViews[1] = viewHolder.secondImageView;
			
			RelativeLayout[] rls = new RelativeLayout[2];
			rls[0] = viewHolder.relativeLayout1;
			rls[1] = viewHolder.relativeLayout2;
			
			// The id was stored as an Integer, so a topic id of 12 gives the cache key "12".
			String ccid=map.get("id").toString();
			if (cacheMap.get(ccid)!=null) {
				Map<String, Object> ccMap2=(Map<String, Object>) cacheMap.get(ccid);
				final String[] titles = (String[]) ccMap2.get("arrtitle");
				final String[] communitys = (String[]) ccMap2.get("arrcommunity");
				final String[] imagepaths = (String[]) ccMap2.get("arrimagepath");
				final String[] viewids = (String[]) ccMap2.get("arrviewid");
				final String[] viewdatas = (String[]) ccMap2.get("arrviewdata");
				// The arrays have four slots, so 4 - 2 = 2 and only slots 0 and 1 are drawn, one
				// per image view.
				for (int i = 0; i < titles.length - 2; i++) {
					final int index=i;
					Log.i("test", "imagepaths[i]="+imagepaths[i]);
					// A slot is empty only when data held fewer than two items, so it shows the
					// bundled placeholder and gets no click handler (a recycled row drops the one it had).
					if (TextUtils.isEmpty(imagepaths[i])) {
						ImageLoader.getInstance().displayImage("assets://nopost.png", imageViews[i], options);	
						imageViews[i].setOnClickListener(null);
					}else {
						ImageLoader.getInstance().displayImage(imagepaths[i], imageViews[i], options);
					}
					((TextView) rls[i].getChildAt(1)).setText(titles[i]);
					// The title and tag name are reached by child position inside each slot's
					// layout, so reordering children in listivew_chome_gc breaks these casts.
					LinearLayout llLayout = (LinearLayout) rls[i].getChildAt(2);
					((TextView) ((LinearLayout) llLayout.getChildAt(0)).getChildAt(1)).setText(map.get("tagname").toString());
					if (!TextUtils.isEmpty(imagepaths[i])) {
						imageViews[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("cid", viewids[index]);
								intent.putExtra("tid", map.get("id").toString());
								intent.putExtra("root_imagepathString",root_imagepathString);
								intent.putExtra("imagepath", imagepaths[index]);
								intent.putExtra("data", viewdatas[index]);
								intent.setClass(context,CommunityViewActivity.class);
								context.startActivity(intent);
							}
						});
					}
				}
			}else {
				// First bind of this topic: the default arrays are cached before parsing, and the
				// parse below fills those same array objects, so the cache sees the results
				// without another put.
				final Map<String, Object> ccMap=new HashMap<String, Object>();
				final String[] titles = new String[4];
				titles[0] = "";
				titles[1] = "";
				titles[2] = "";
				titles[3] = "";
				ccMap.put("arrtitle", titles);
				
				final String[] reads = new String[4];
				reads[0] = "0";
				reads[1] = "0";
				reads[2] = "0";
				reads[3] = "0";
				ccMap.put("arrread", reads);
			
				final String[] communitys = new String[4];
				communitys[0] = "0";
				communitys[1] = "0";
				communitys[2] = "0";
				communitys[3] = "0";
				ccMap.put("arrcommunity", communitys);
				
				final String[] imagepaths = new String[4];
				imagepaths[0] = "";
				imagepaths[1] = "";
				imagepaths[2] = "";
				imagepaths[3] = "";
				ccMap.put("arrimagepath", imagepaths);
				
				final String[] viewids = new String[4];
				viewids[0] = "";
				viewids[1] = "";
				viewids[2] = "";
				viewids[3] = "";
				ccMap.put("arrviewid", viewids);
				
				final String[] viewdatas = new String[4];
				viewdatas[0] = "";
				viewdatas[1] = "";
				viewdatas[2] = "";
				viewdatas[3] = "";
				ccMap.put("arrviewdata", viewdatas);
				cacheMap.put(ccid, ccMap);
		        try {
					JSONArray array = new JSONArray(map.get("data").toString());
					// Capped at four slots: a topic with six posts fills slots 0 to 3, while one
					// with a single post leaves slot 1 empty, which the cache path shows as the
					// placeholder.
					int count = Math.min(array.length(), titles.length);
					for (int i = 0; i < count; i++) {
						JSONObject fObject = array.getJSONObject(i);
						String imagepath = fObject.getString("media");
						// The full URL is the reply's image root followed by the post's media
						// value.
						imagepath = map.get("imgpath").toString() + imagepath;
						titles[i] = fObject.getString("text_content");
						reads[i]=fObject.getString("read_count");
						communitys[i]=fObject.getString("community");
						imagepaths[i]=imagepath;
						viewids[i]=fObject.get("id").toString();
						// The whole post object is kept as a JSON string and later passed to
						// CommunityViewActivity as the data extra.
						viewdatas[i]=fObject.toString();
						cacheMap.put(ccid, ccMap);
						// This pass draws nothing from the cache; the notify makes the list bind
						// again, and the next getView for this topic takes the cache path.
						adapter.notifyDataSetChanged();
					}
					// A topic with no posts is re-bound too, so its row drops what a recycled row showed.
					if (count == 0) {
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The default arrays are already cached, so after a parse error the rebind
					// shows the slots filled so far and placeholders for the rest.
					notifyDataSetChanged();
				}
			}
			return convertView;
		}
	}

	// Each layout is changed only when it is non-null.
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
		// This first request rebuilds the adapter and stops the refresh header in its own
		// callbacks, alongside the request made below.
		loadFromServerCategory(1);
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode != 200) {
					loadfail();
				} else {
					String result = new String(responseBody);
					datalistList.clear();
					// Clearing both caches makes every topic parse its data again on its next
					// bind, so rows match the new reply.
					cacheMap.clear();
					cacheimageMap.clear();
					Log.i("test", " onRefresh"+result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						String errorString = jsonObject.getInt("error") + "";
						if (!errorString.equals("0")) {
							loadfail();
						} else {
							String imagepathString = jsonObject.getJSONObject(
									"message").getString("image_path");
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
							// On this request the header is stopped only after a successful parse
							// with error 0.
							listView.stopRefresh();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Only the footer is stopped; no later page is fetched, since every request asks for page
		// 1.
		listView.stopLoadMore();
	}
}
