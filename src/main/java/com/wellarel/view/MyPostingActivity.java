/*
 * Lists the posts returned by the getMyArticleList action as swipeable rows that can be opened or
 * deleted. onCreate builds a local avatar path from Global.global_UserInfo. init then shows a
 * progress dialog, binds the views, empties mMessageItems and calls reqData. reqData reads
 * message.data into mMessageItems and jsonArray in the same order, and keeps message.image_path as
 * the prefix for each media value. The adapter draws rows from the shared list, and its delete
 * action removes a row from both lists before deletePosting calls the server. A tap opens
 * CommunityViewActivity with isMyPosting true.
 */
package com.wellarel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.customview.SwipeLayoutAdapter;
import com.wellarel.social.CommunityViewActivity;
import com.wellarel.utils.Util;
import com.wellarel.widget.SlideView;
import com.wellarel.widget.SwipeLayout;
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

/**
 * Implements the slide callback to track the open SlideView, and the click callback for the back
 * row.
 */
public class MyPostingActivity extends Activity implements SlideView.OnSlideListener,
		View.OnClickListener {
	private LinearLayout ll_back;
	private RelativeLayout rl_no_data;
	private ImageView iv_no_data;
	/**
	 * The adapter holds this same list object, so its removals and reload's clear also change what
	 * itemclick reads.
	 */
	private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
	private MessageItem item;
	private ListView mListView;
	private MyAdapater mAdapter;

	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * Raw post objects kept in the same order as mMessageItems, so itemclick can send a row's JSON
	 * by position.
	 */
	private JSONArray jsonArray;
	
	/**
	 * Prefix taken from the response and placed before each media value. It stays empty until a
	 * response carries it.
	 */
	private String image_path = "";
	private String headPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posting);
		if(Global.global_UserInfo != null){
			// The path points into the app's image folder on disk, and every row shows this one
			// avatar.
			headPath = AppConfig.appImagePath + Global.global_UserInfo.profile;
		}
		init();
	}

	private void init() {
		MyDialog2.Show(getResources().getString(R.string.is_getting_data), this,
				false);
		mListView = (ListView) findViewById(R.id.listview);
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
		iv_no_data = (ImageView) findViewById(R.id.iv_no_data);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		// reqData appends without clearing, so the list is emptied before the first fetch.
		mMessageItems.clear();
		reqData();
	}

	private void reqData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = AppConfig.serverString + "example_app/php/community/index.php?language=zh_cn&action=getMyArticleList";
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				MyDialog2.Hide();
				String result = new String(responseBody);
				try {
					// The posts sit one level deeper than the favourites list: "message" is an
					// object holding "data" and "image_path". A missing or non-object "message"
					// leaves the screen unchanged.
					JSONObject  jsonObj = new JSONObject(result).optJSONObject("message");
					if(jsonObj != null){
						jsonArray = jsonObj.optJSONArray("data");
						image_path = jsonObj.optString("image_path");
						if (jsonArray == null || jsonArray.length() == 0) {
							mListView.setVisibility(View.GONE);
							rl_no_data.setVisibility(View.VISIBLE);
							iv_no_data.setImageResource(R.drawable.nodata);
						} else {
							JSONObject json;
							for (int i = 0; i < jsonArray.length(); i++) {
								// The opt getters return "" for a missing string and 0 for a
								// missing int instead of throwing, so a row with absent fields is
								// still listed.
								json = jsonArray.optJSONObject(i);
								MessageItem item = new MessageItem();
								item.id = json.optString("id");
								item.create_date = json.optString("create_date");
								item.owner = json.optString("owner");
								item.text_content = json.optString("text_content");
								item.media = json.optString("media");
								item.gps_x = json.optString("gps_x");
								item.gps_y = json.optString("gps_y");
								item.tag_id = json.optInt("tag_id");
								item.read_count = json.optInt("read_count");
								item.community = json.optInt("community");
								item.supported_count = json.optInt("supported_count");
								item.supported = json.optInt("supported");
								item.favorited = json.optInt("favorited");
								mMessageItems.add(item);
							}
							// A new adapter is built on each successful fetch, and deletePosting's
							// callback refreshes the one stored last.
							mAdapter = new MyAdapater(MyPostingActivity.this,
									R.layout.swipe_item_content,
									R.layout.swipe_item_action_post, mMessageItems);
							mListView.setAdapter(mAdapter);
						}
					}
				} catch (JSONException e) {
					MyDialog2.Hide();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// On a network or HTTP error only the dialog is hidden.
				MyDialog2.Hide();
			}
		});
	}

	/**
	 *  调用此方法输入所要显示的文件内容
	 * @param log    会显示的文件内容-整体数据
	 * @param showCount    每行显示多少个字符
	 */
	public static void showLogCompletion (String log , int showCount) {
		// Prints in chunks by recursion. For example, a 25-character log with showCount 10 prints
		// characters 0–9, then recurses on the last 15, printing 10–19 and then the final 5.
		// showCount must be above zero, since with 0 the string never shortens.
		if (log.length() > showCount) {
			String show = log.substring(0, showCount);
			System.out.println(show);
		     //剩余的字符串
			if ((log.length() - showCount) > showCount) {//剩下的文字还是大于规定长度
				showLogCompletion(log.substring(showCount,log.length()),showCount);
			} else {
				//剩余文字长度小于等于 规定长度 ,则直接打印
				String surplusLog = log.substring(showCount,log.length());
				System.out.println(surplusLog);
			}
		} else {
			//小于等于规定长度，直接打印
			System.out.println(log);
		}
	}

	/**
	 * One post from the data array. This screen reads id, create_date, text_content and media.
	 */
	public class MessageItem {
		public String id;

		public String create_date;//内容创建时间
		public String owner;  //文章创建人
		public String text_content;  //标题或内容
		public String media;
		public String gps_x;//经纬度
		public String gps_y;//经纬度
		public int tag_id; //标签ID
		public int read_count;//文章的浏览次数
		public int community;
		public int supported_count; //总共被点赞的次数
		public int supported;
		public int favorited;
	}

	class MyAdapater extends SwipeLayoutAdapter<MessageItem> {
		private List<MessageItem> _data;

		/**
		 * The default2 drawable shows while loading, for an empty URI and on failure. These
		 * options are used for the avatar.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.default2).showImageForEmptyUri(R.drawable.default2)
				.showImageOnFail(R.drawable.default2)
				.build();

		/**
		 * Same settings with ic_file_default_photo as the placeholder, used for the post preview.
		 */
		DisplayImageOptions optionsNull = new DisplayImageOptions.Builder()
		.cacheInMemory(false).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageOnLoading(R.drawable.ic_file_default_photo).showImageForEmptyUri(R.drawable.ic_file_default_photo)
		.showImageOnFail(R.drawable.ic_file_default_photo)
		.build();
		
		public MyAdapater(Activity context, int contentViewResourceId,
				int actionViewResourceId, List<MessageItem> objects) {
			super(context, contentViewResourceId, actionViewResourceId, objects);
			_data = objects;
		}

		@Override
		public void setContentView(View contentView, final int position,
				HorizontalScrollView parent) {
			ImageView iv_pic = (ImageView) contentView
					.findViewById(R.id.iv_pic);
			TextView tv_name = (TextView) contentView
					.findViewById(R.id.tv_name);
			TextView tv_create_time = (TextView) contentView
					.findViewById(R.id.tv_create_time);
			ImageView iv_header = (ImageView) contentView
					.findViewById(R.id.iv_header);

			ImageLoader.getInstance().displayImage(
					"file://" + headPath, iv_header, options);				

			// replace runs on media before the prefix is joined. For example, image_path "p/" with
			// media "v.m3u8" gives "p/v.jpg".
			String url = image_path + _data.get(position).media
					.replace("m3u8", "jpg");
			ImageLoader.getInstance().displayImage(url, iv_pic, optionsNull);
			tv_name.setText(_data.get(position).text_content);
			tv_create_time.setText(_data.get(position).create_date);
			
			// The position is kept as the tag and read back on click to index mMessageItems and
			// jsonArray.
			contentView.findViewById(R.id.all_content).setTag(position);
			contentView.findViewById(R.id.all_content).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					itemclick(tag);
				}
			});
		}

		@Override
		public void setActionView(View actionView, final int position,
				HorizontalScrollView parent) {
			actionView.findViewById(R.id.del_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String id = _data.get(position).id;
							// The row is removed locally before the server answers, and the list is
							// redrawn at once; a delete that fails reloads the list from the server.
							_data.remove(position);
							// The same index is dropped from jsonArray to keep it aligned with
							// _data for itemclick.
							jsonArray.remove(position);
							notifyDataSetChanged();
							deletePosting(id);
						}
					});

		}
		/**
		 * cid goes into the query unchanged, and any reply that parses as JSON is taken as done.
		 */
		private void deletePosting(String cid) {
			MyDialog2.Show(MyPostingActivity.this.getResources().getString(R.string.is_del_posting), MyPostingActivity.this,
					false);
			AsyncHttpClient client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			String url = AppConfig.serverString + "example_app/php/community/index.php?language=zh_cn&action=deleteArticle&id="+ cid;
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					MyDialog2.Hide();
					try {
						JSONObject json = new JSONObject(new String(responseBody));
						Log.i("test",json.toString());
						
						// The row is already gone locally, so this only redraws the adapter stored
						// last.
						mAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
						reload();
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
						Throwable arg3) {
					MyDialog2.Hide();
					reload();
				}
			});
		}

		// the post may still be on the server: the list shows again what it holds
		private void reload() {
			// Clearing and redrawing first keeps rows from showing twice when reqData appends the
			// fresh list.
			_data.clear();
			notifyDataSetChanged();
			reqData();
		}
	}
	private class ViewHolder {
		public ImageView iv_pic;
		public TextView tv_name;
		public TextView tv_create_time;
		public LinearLayout del_layout;
		public SwipeLayout swipe;
	}

	/**
	 * When another view reports a slide, the previously open row is shrunk. Status 2 then stores
	 * this view, and the cast requires it to be a SlideView.
	 */
	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// status 2: the view has been slid open
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	private void itemclick(int position) {
		Util.showPrintMsg("onItemClick:"
				+ position);
		
		Intent intent = new Intent();
		// cid and _id both carry the post id here, and iv_header is sent empty.
		intent.putExtra("cid", mMessageItems.get(position).id);
		intent.putExtra("iv_header", "");
		// Unlike the list preview, the media value is sent without the m3u8-to-jpg swap.
		intent.putExtra("imagepath", image_path + mMessageItems.get(position).media);
		intent.putExtra("tv_name", mMessageItems.get(position).text_content);
		intent.putExtra("tv_create_time",mMessageItems.get(position).create_date);
		intent.putExtra("_id", mMessageItems.get(position).id);
		
		try {
			if(jsonArray!=null){
				// get throws JSONException when nothing is stored at the position, and the catch
				// only skips this extra.
				intent.putExtra("data", jsonArray.get(position).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// MyCollectActivity2 sends false for the same extra.
		intent.putExtra("isMyPosting", true);
		
		intent.setClass(this, CommunityViewActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Only the back row is registered with this listener, and it closes the screen.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}
}
