/*
 * Shows a paged, pull-to-refresh list of community posts for the tag passed in the starting Intent
 * as "tid", and opens CommunityViewActivity for a tapped post. onCreate builds the views and
 * requests page 1. Pulling down reloads page 1, and pulling up asks for the next page only while
 * mHasNextPage holds. Each response is parsed into itemListTemp, then updateListData either
 * replaces itemList or appends to it. The adapter renders itemList directly, so isLoadMore,
 * pagerIndex and mHasNextPage must stay in step across these callbacks.
 */
package com.wellarel.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.utils.Util;
import com.wellarel.widget.CircularImage;
import com.wellarel.utils.NetsConstant;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityHomeActivityV2 extends Activity implements AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Tag id from the "tid" extra; it is URL-encoded into every request and passed on to the
	 * detail screen.
	 */
	private String tagId = "";
	private List<ItemModel> itemList = new ArrayList<ItemModel>();
	/**
	 * Posts parsed from the latest response only; it is cleared at the start of each request and
	 * merged into itemList by updateListData.
	 */
	private List<ItemModel> itemListTemp = new ArrayList<ItemModel>();
	private String tag_id = "";
	/**
	 * Base path taken from each response's "image_path"; it is put in front of every post's media
	 * path for thumbnails and for the detail screen.
	 */
	private String imagePrefix = "";
	/**
	 * One-based page number of the most recent request; it is stepped back when a load-more page
	 * fails or comes back empty, so the next pull-up asks for the same number again.
	 */
	private int pagerIndex = 1;
	/**
	 * Becomes true after any non-empty page and false after an empty later page; onPullUpToRefresh
	 * only fetches while it is true, so pull-up does nothing until page 1 has returned posts.
	 */
	private boolean mHasNextPage = false;
	private PullToRefreshListView pullToRefreshListView;
	private MyAdapter mAdapter;
	private ImageView iv_no_data;

	/**
	 * Decides in updateListData whether a new page is appended (true) or replaces the list
	 * (false), and in onFailure whether pagerIndex is rolled back.
	 */
	private boolean isLoadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_communityhome);
		// Drops images held in memory before this list starts loading its own; onDestroy does the
		// same on exit.
		ImageLoader.getInstance().clearMemoryCache();
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		iv_no_data = (ImageView) findViewById(R.id.iv_no_data);
		TextView title = (TextView) findViewById(R.id.maintitle);
		TextView rightLabel = (TextView) findViewById(R.id.rightLabel);
		ImageView ImageView04 = (ImageView) findViewById(R.id.ImageView04);
		Intent intent = this.getIntent();
		tagId = intent.getStringExtra("tid");
		String tagName = intent.getStringExtra("tagname");

		title.setText(tagName);

		rightLabel.setVisibility(View.INVISIBLE);
		ImageView04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommunityHomeActivityV2.this.finish();
			}
		});
		initView();

		itemList.clear();
		// The dialog is hidden again in both onSuccess and onFailure of the request.
		MyDialog2.Show("请稍后，正在获取数据...", this, false);
		loadCommuityList(pagerIndex);
	}

	private void initView() {

		// BOTH enables the pull-down gesture (onPullDownToRefresh) and the pull-up gesture
		// (onPullUpToRefresh).
		this.pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置listview分割线距离
		pullToRefreshListView.getRefreshableView().setDividerHeight(20);

		// The adapter keeps this same itemList reference, so later changes to itemList appear
		// after notifyDataSetChanged without a new adapter.
		mAdapter = new MyAdapter(this, itemList);
		pullToRefreshListView.setAdapter(mAdapter);

		pullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header
				if (position >= 1) {
					// Because of the header offset, tapping row 3 opens itemList.get(2); the
					// "data" extra carries the post's full JSON text.
					final ItemModel model = itemList.get(position - 1);
					Intent intent = new Intent();
					intent.putExtra("cid", model.id);
					intent.putExtra("tid", tagId);
					intent.putExtra("root_imagepathString", imagePrefix);
					intent.putExtra("imagepath", imagePrefix + model.media);
					intent.putExtra("data", model.data);
					intent.setClass(CommunityHomeActivityV2.this, CommunityViewActivity.class);
					startActivity(intent);
				}
			}
		});
		pullToRefreshListView.setOnScrollListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
	}

	/**
	 * One post parsed from an element of the response's "data" array; strings come from optString,
	 * so missing keys give empty strings and missing ints give 0.
	 */
	public class ItemModel {
		String id;
		String create_date;
		String owner;
		String text_content;
		String media;
		String gps_x;
		String gps_y;
		String tag_id;
		String read_count;
		String community;
		String user_id;
		String phone;
		String nickname;
		String profile;
		int supported_count;
		int supported;
		int favorited;
		String data;

	}

	/**
	 * Fetches one page of posts for tagId with the session cookies from Global.GetCookies and
	 * fills itemListTemp on success; the callbacks run after this method returns, so overlapping
	 * requests all write into the same itemListTemp.
	 */
	private void loadCommuityList(int cpage) {
		Util.showPrintMsg("-----------cpage:" + cpage);
		itemListTemp.clear();
		// For page 2 the query ends with "&tag_id=<encoded tagId>&page=2".
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?language=zh_cn" + "&" + "action=getAlbum" + "&" + "tag_id=" + Uri.encode(tagId) + "&page=" + cpage;

		final AsyncHttpClient client = new AsyncHttpClient();
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				MyDialog2.Hide();
				if (statusCode == 200) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only an "error" value of 0 is treated as a result; any other value is
						// just logged.
						if (jsonObject.optInt("error") == 0) {
							JSONObject jsonObj = jsonObject.optJSONObject("message");
							if (jsonObj != null) {
								tag_id = jsonObj.optString("tag_id");
								imagePrefix = jsonObj.optString("image_path");
								JSONArray jsonArray = jsonObj.optJSONArray("data");
								// A page past the first is always parsed and handed to
								// updateListData even when empty, because an empty later page is
								// how the end of the list is detected; only an empty first page
								// shows the no-data image.
								if ((jsonArray.length() > 0 && cpage == 1) || (cpage > 1)) {
									iv_no_data.setVisibility(View.GONE);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObjNew = jsonArray.optJSONObject(i);
										ItemModel model = new ItemModel();
										model.id = jsonObjNew.optString("id");
										model.create_date = jsonObjNew.optString("create_date");
										model.owner = jsonObjNew.optString("owner");
										model.text_content = jsonObjNew.optString("text_content");
										model.media = jsonObjNew.optString("media");
										model.gps_x = jsonObjNew.optString("gps_x");
										model.gps_y = jsonObjNew.optString("gps_y");
										model.tag_id = jsonObjNew.optString("tag_id");

										model.read_count = jsonObjNew.optString("read_count");
										model.community = jsonObjNew.optString("community");
										model.user_id = jsonObjNew.optString("user_id");
										model.phone = jsonObjNew.optString("phone");
										model.nickname = jsonObjNew.optString("nickname");
										model.profile = jsonObjNew.optString("profile");
										model.supported_count = jsonObjNew.optInt("supported_count");
										model.supported = jsonObjNew.optInt("supported");
										model.favorited = jsonObjNew.optInt("favorited");
										// Keeps the whole element as text so the detail screen
										// also gets fields that were not copied into the model.
										model.data = jsonObjNew.toString();
										itemListTemp.add(model);
									}
									updateListData();
								} else {
									iv_no_data.setVisibility(View.VISIBLE);
									// an empty first page leaves no post of the old list
									itemList.clear();
									mAdapter.notifyDataSetChanged();
									pullToRefreshListView.onRefreshComplete();
								}
							}
						} else {
							Util.showPrintMsg("\ufffd\ufffd\ufffd\ud99f\udd7b\ufffd\ufffd\ufffd\u0774\ufffd\ufffd\ufffd");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Util.showShortToast(CommunityHomeActivityV2.this, "\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				pullToRefreshListView.onRefreshComplete();
				// the page that failed is asked for again on the next pull-up
				if (isLoadMore) {
					pagerIndex--;
				}
				Util.showShortToast(CommunityHomeActivityV2.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

			}
		});
	}

	/**
	 * Merges itemListTemp into itemList after a page has parsed, and stops the refresh indicator
	 * first in every case.
	 */
	private void updateListData() {
		Util.showPrintMsg("itemListTemp:" + itemListTemp.size());

		this.pullToRefreshListView.onRefreshComplete();
		// An empty page reaches this method only for page 2 or later and marks the end: pagerIndex
		// steps back, e.g. from 4 to 3, and pull-up stops fetching until a pull-down finds posts
		// again.
		if (itemListTemp.isEmpty()) {
			// 后面已经没有数据了
			if (mHasNextPage) {
				mHasNextPage = false;
				pagerIndex--;
			}

		} else {
			mHasNextPage = true;

			// A refresh replaces the list so page-1 posts are not shown twice, while load-more
			// appends the new page after the posts already shown.
			if (!isLoadMore) {
				itemList.clear();
				for (ItemModel model : itemListTemp) {
					itemList.add(model);
				}
				mAdapter.notifyDataSetChanged();
				System.out.println("itemList.size1:" + itemList.size());
			} else {
				for (ItemModel model : itemListTemp) {
					itemList.add(model);
				}
				mAdapter.notifyDataSetChanged();
				System.out.println("itemList.size2:" + itemList.size());
			}
		}
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}

	/**
	 * Renders the shared itemList row by row; getItemId simply returns the row position.
	 */
	class MyAdapter extends BaseAdapter {
		List<ItemModel> list;
		/**
		 * Avatar options with the a0 placeholder; the options below use the wellarel placeholder
		 * for video thumbnails, and both skip the memory cache and cache on disk.
		 */
		DisplayImageOptions optionsNull = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.a0)
				.showImageForEmptyUri(R.drawable.a0).showImageOnFail(R.drawable.a0).cacheInMemory(false)
				.cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.wellarel)
				.showImageForEmptyUri(R.drawable.wellarel).showImageOnFail(R.drawable.wellarel).cacheInMemory(false)
				.cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();

		public MyAdapter(Context context, List<ItemModel> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A new row's child views are looked up once and stored in its tag, so recycled rows
			// reuse them without calling findViewById again.
			if (convertView == null) {
				convertView = View.inflate(CommunityHomeActivityV2.this, R.layout.listview_communityhome, null);
				viewHolder = new ViewHolder();

				viewHolder.love = (TextView) convertView.findViewById(R.id.TextView01);
				viewHolder.comments = (TextView) convertView.findViewById(R.id.textView3);
				viewHolder.tv_read_count = (TextView) convertView.findViewById(R.id.tv_read_count);
				viewHolder.addTime = (TextView) convertView.findViewById(R.id.textView2);
				viewHolder.title = (TextView) convertView.findViewById(R.id.textView4);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pimg_mult);
				viewHolder.username = (TextView) convertView.findViewById(R.id.rightLabel);
				viewHolder.usericon = (CircularImage) convertView.findViewById(R.id.imageView5);

				viewHolder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ItemModel model = list.get(position);
			viewHolder.title.setText(model.text_content);
			viewHolder.addTime.setText(model.create_date);
			viewHolder.tv_read_count.setText(model.read_count);
			viewHolder.love.setText(model.read_count);
			viewHolder.username.setText(model.nickname);

			// video entries show their jpg thumbnail
			if (model.media != null && model.media.contains("m3u8")) {
				// replace swaps every "m3u8" in the path, so a media value of "v/a.m3u8" loads
				// imagePrefix + "v/a.jpg"; other media use the loader's default options.
				ImageLoader.getInstance().displayImage(imagePrefix + model.media.replace("m3u8", "jpg"), viewHolder.imageView, options);
			} else {

				ImageLoader.getInstance().displayImage(imagePrefix + model.media, viewHolder.imageView);
			}
			// The avatar URL is used as it arrives, without imagePrefix.
			ImageLoader.getInstance().displayImage(model.profile, viewHolder.usericon, optionsNull);

			return convertView;
		}

	}

	private static class ViewHolder {
		TextView love;
		TextView comments;
		TextView tv_read_count;
		TextView addTime;
		TextView title;
		ImageView imageView;
		ImageView imageView1;
		TextView username;
		CircularImage usericon;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Resets to page 1 in replace mode so the response clears and refills itemList.
	 */
	private void onRefresh() {
		isLoadMore = false;
		pagerIndex = 1;
		loadCommuityList(pagerIndex);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		Util.showPrintMsg("onPullDownToRefresh");
		isLoadMore = false;
		onRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		Util.showPrintMsg("onPullUpToRefresh");
		if (mHasNextPage) {
			Util.showPrintMsg("\u0225\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04bb\u04b3");
			isLoadMore = true;
			// The page number is advanced before the request; onFailure and an empty result in
			// updateListData step it back.
			pagerIndex++;
			loadCommuityList(pagerIndex);
		} else {
			// With no next page nothing is fetched, and the indicator is closed after 1000 ms from
			// a Handler on the calling thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (pullToRefreshListView != null) {
						pullToRefreshListView.onRefreshComplete();
					}
				}
			}, 1000);
		}
	}
}
