/*
 * Fetches community album entries from the server, parses them with Gson, and shows them in a
 * pull-to-refresh XListView. Each row carries a topic tag and up to two post previews. The
 * constructor starts the first request and registers this object as the list's listener. Each
 * successful response replaces the shared allList and image base path, which the inner adapter
 * reads directly when it binds rows and click handlers. Tapping a row opens either the tag's home
 * screen or one post's view screen, passing ids and the post serialized as JSON.
 */
package com.wellarel.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.AllList;
import com.wellarel.bll.RootData;
import com.wellarel.utils.NetsConstant;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.view.xlistview.XListView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's refresh and load-more listener and owns the adapter that renders each album
 * entry.
 */
public class communityXiangce implements XListView.IXListViewListener {

	private MySimpleAdapter adapter;
	private LinearLayout loadLayout;
	private LinearLayout failLayout;
	private Context context;
	private XListView listView;
	/**
	 * Base URL put in front of each entry's media name to form an image URL; set again on every
	 * successful load.
	 */
	private String root_imagepathString;
	/**
	 * Built in the adapter constructor, which runs before any row is bound, so getView always
	 * finds it set.
	 */
	private DisplayImageOptions options;
	/**
	 * Replaced as a whole on each successful response; the adapter reads this field rather than
	 * keeping its own copy, so it always sees the newest list.
	 */
	private List<AllList> allList;
	public static Map<Integer, Boolean> isVisible;

	/**
	 * The request is only sent here and its result arrives later, so the listener and pull flags
	 * set below are in place before any response is handled.
	 */
	public communityXiangce(Context context, XListView listView) {
		super();
		this.context = context;
		this.listView = listView;
		loadFromServerCategory(1);
		listView.setXListViewListener(communityXiangce.this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		isVisible = new HashMap<Integer, Boolean>();

	}


	/**
	 * The argument picks how results reach the screen: 1 builds and attaches a new adapter, any
	 * other value notifies the existing one. Callers here pass only 1, so every refresh builds a
	 * fresh adapter. The URL always asks for page 1.
	 */
	private void loadFromServerCategory(final int i) {
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Both indicators are stopped whatever the outcome, so neither the header nor the
				// footer keeps spinning.
				listView.stopLoadMore();
				listView.stopRefresh();
				if (statusCode != 200) {
					loadfail();
					return;
				}
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server reports failure in the "error" field, and any non-zero value
					// shows the failure view. A missing or non-numeric field throws JSONException,
					// which is only logged.
					int code = jsonObject.getInt("error");
					if (code != 0) {
						loadfail();
						return;
					}
					Gson gson = new Gson();
					// The same text is parsed twice: once as a JSONObject to read the status, then
					// into RootData for the payload.
					RootData rootData = gson.fromJson(result, RootData.class);
					root_imagepathString = rootData.getMessage().getImage_path();
					allList = rootData.getMessage().getList();
					if (i == 1) {
						loadlistview();
					} else {
						adapter.notifyDataSetChanged();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(
					int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Network errors and non-2xx replies land here and get the same cleanup as a bad
				// status.
				listView.stopLoadMore();
				listView.stopRefresh();
				loadfail();
			}
		});
	}

	/**
	 * Each layout is null-checked, so a failure with no layout assigned changes nothing on screen.
	 */
	private void loadfail() {
		if (loadLayout != null) {
			loadLayout.setVisibility(View.GONE);
		}
		if (failLayout != null) {
			failLayout.setVisibility(View.VISIBLE);
		}
	}

	private void loadlistview() {
		adapter = new MySimpleAdapter(context, allList,
				R.layout.listivew_chome_gc);
		listView.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
		loadFromServerCategory(1);

	}

	/**
	 * Nothing more is fetched; stopping the footer ends the pull gesture at once.
	 */
	@Override
	public void onLoadMore() {
		listView.stopLoadMore();

	}

	/**
	 * Renders one row per album entry. It uses the outer class's context, list and image base path
	 * rather than its constructor arguments.
	 */
	class MySimpleAdapter extends BaseAdapter {

		public MySimpleAdapter(Context context, List<AllList> allList, int listivewChomeGc) {
			// Images are cached on disk but not in memory. RGB_565 uses 2 bytes per pixel instead
			// of 4, and IN_SAMPLE_INT shrinks large images by a whole-number factor to save
			// memory.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
		}

		@Override
		public int getCount() {
			// Never sees a null list, because the adapter is created only after allList has been
			// assigned.
			return allList.size();

		}

		@Override
		public Object getItem(int position) {
			return allList.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view reuses the holder stored in its tag and skips the lookups; a new
			// view is inflated and its children are cached once.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.listivew_chome_gc, null);
				holder = new ViewHolder();
				holder.tagname = (TextView) convertView.findViewById(R.id.textView1);
				holder.tagname1 = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tagname2 = (TextView) convertView.findViewById(R.id.TextView03);

				holder.content1 = (TextView) convertView.findViewById(R.id.textView3);
				holder.content2 = (TextView) convertView.findViewById(R.id.textView4);
				holder.firstImageView = (ImageView) convertView.findViewById(R.id.ImageView01);
				holder.secondImageView = (ImageView) convertView.findViewById(R.id.ImageView02);
				holder.relativeLayout1 = (RelativeLayout) convertView
						.findViewById(R.id.rlmain1);
				holder.relativeLayout2 = (RelativeLayout) convertView
						.findViewById(R.id.rlmain2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// All three tag views show the same topic text.
			holder.tagname.setText(allList.get(position).getTag().getTag()); // 设置话题
			holder.tagname1.setText(allList.get(position)
					.getTag().getTag()); // 设置话题
			holder.tagname2.setText(allList.get(position)
					.getTag().getTag()); // 设置话题
			// Image slots follow the number of entries: none shows the placeholder in both and
			// empties both texts, one fills the first and hides the second text, two fill both.
			if (allList.get(position).getData().size() == 0) {
				ImageLoader.getInstance().displayImage("assets://nopost.png", holder.firstImageView, options);
				ImageLoader.getInstance().displayImage("assets://nopost.png", holder.secondImageView, options);
				holder.content1.setText("");
				holder.content2.setText("");

			} else if (allList.get(position).getData().size() == 1) {
				ImageLoader.getInstance().displayImage(root_imagepathString
						+ allList.get(position).getData().get(0).getMedia(),
						holder.firstImageView, options);
				ImageLoader.getInstance().displayImage("assets://nopost.png", holder.secondImageView, options);

				holder.content1.setText(allList.get(position)
						.getData().get(0).getText_content());
				holder.content2.setVisibility(View.INVISIBLE);
				// The second text is both hidden and tagged, and the two-entry branch reverses
				// both.
				holder.content2.setTag("invisible");
			} else if (allList.get(position).getData().size() == 2) {
				ImageLoader.getInstance().displayImage(root_imagepathString
						+ allList.get(position).getData().get(0).getMedia(),
						holder.firstImageView, options);
				ImageLoader.getInstance().displayImage(root_imagepathString
						+ allList.get(position).getData().get(1).getMedia(),
						holder.secondImageView, options);
				holder.content1.setText(allList.get(position)
						.getData().get(0).getText_content());
				holder.content1.setTag("visible");
				holder.content2.setText(allList.get(position)
						.getData().get(1).getText_content());
				// a recycled row may have hidden the second text
				holder.content2.setVisibility(View.VISIBLE);
				holder.content2.setTag("visible");

			}

			// Listeners are set again on every bind so that each one captures this row's current
			// position, not the position the view was first built for.
			convertView.findViewById(R.id.viewall).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("tid", allList.get(position).getTag().getId()
									.toString());
							intent.putExtra("tagname", allList.get(position)
									.getTag().getTag().toString());
							intent.setClass(context, CommunityHomeActivityV2.class);
							context.startActivity(intent);
						}
					});
			// The first slot opens post index 0, or shows the no-post toast when the entry has no
			// data.
			holder.relativeLayout1.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (allList.get(position).getData().size() == 0) {
								Toast.makeText(context,
										R.string.no_post, Toast.LENGTH_SHORT)
										.show();
							} else {
								Intent intent = new Intent();

								intent.putExtra("cid",
										allList.get(position).getData()
												.get(0).getId());
								intent.putExtra("tid",
										allList.get(position).getTag()
												.getId());
								intent.putExtra("root_imagepathString",
										root_imagepathString);
								intent.putExtra("imagepath",
										root_imagepathString
												+ allList.get(position)
												.getData().get(0).getMedia());
								// The whole post travels as a JSON string, alongside its id, its
								// tag id and the full image URL.
								intent.putExtra("data", new Gson().toJson(allList.get(position)
										.getData().get(0)));
								Log.i("test", " allList.get(position).getData().get(0)"+String.valueOf(Arrays.asList(allList.get(position)
										.getData().get(0))));
								intent.setClass(context,
										CommunityViewActivity.class);
								context.startActivity(intent);
							}

						}
					});
			holder.relativeLayout2
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The test means size >= 2. With three entries, for example, this slot
							// opens index 1; with one entry it shows the toast.
							if (allList.get(position).getData().size() > 2
									|| allList.get(position).getData()
											.size() == 2) {
								Intent intent = new Intent();
								intent.putExtra("cid",
										allList.get(position).getData()
												.get(1).getId());
								intent.putExtra("tid",
										allList.get(position).getTag()
												.getId());
								intent.putExtra("root_imagepathString",
										root_imagepathString);
								intent.putExtra("imagepath",
										root_imagepathString
												+ allList.get(position)
												.getData().get(1).getMedia());
								intent.putExtra("data", new Gson().toJson(allList.get(position)
										.getData().get(1)));
								intent.setClass(context,
										CommunityViewActivity.class);
								context.startActivity(intent);
							} else {
								Toast.makeText(context,
										R.string.no_post, Toast.LENGTH_SHORT)
										.show();
							}

						}
					});

			return convertView;
		}

	}

	/**
	 * Caches a row's child views so that rebinding skips findViewById.
	 */
	private class ViewHolder {
		ImageView secondImageView;
		TextView content2;
		TextView content1;
		RelativeLayout relativeLayout1;
		RelativeLayout relativeLayout2;
		TextView tagname;
		TextView tagname1;
		TextView tagname2;
		ImageView firstImageView;

	}

}
