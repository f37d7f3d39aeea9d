/*
 * Shows the favourites returned by the server as swipeable rows that can be opened or removed.
 * init shows a progress dialog, binds the views and calls reqData. reqData fetches the list using
 * Global's cookies and fills mMessageItems and jsonArray in the same order, so one position
 * indexes both. The adapter draws each row from that shared list. Tapping a row hands its fields
 * to CommunityViewActivity, and the delete action drops the row from both lists before
 * cancelCollect asks the server to delete it.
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
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.customview.SwipeLayoutAdapter;
import com.wellarel.social.CommunityViewActivity;
import com.wellarel.widget.SlideView;
import com.wellarel.widget.SwipeLayout;
import com.wellarel.core.AppConfig;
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
 * Implements the slide callback to track which SlideView is open, and the click callback for the
 * back row.
 */
public class MyCollectActivity2 extends Activity implements SlideView.OnSlideListener,
		View.OnClickListener {
	private LinearLayout ll_back;
	private RelativeLayout rl_no_data;
	private ImageView iv_no_data;
	/**
	 * The adapter is given this same list object, so rows it removes or clears also disappear from
	 * what itemclick reads.
	 */
	private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
	private MessageItem item;
	private ListView mListView;
	private MyAdapater mAdapter;

	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * Raw rows from the last list response, kept in step with mMessageItems so itemclick can pass
	 * a row's full JSON by position.
	 */
	private JSONArray jsonArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		init();
	}

	private void init() {
		// The dialog stays up until one of reqData's callbacks hides it.
		MyDialog2.Show(getResources().getString(R.string.is_getting_data), this,
				false);
		mListView = (ListView) findViewById(R.id.listview);
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
		iv_no_data = (ImageView) findViewById(R.id.iv_no_data);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		// Runs after the views are bound because the response handler writes to mListView and the
		// no-data views.
		reqData();
	}

	private void reqData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = AppConfig.serverString + "example_app/php/fav/favorites.php?action=getList&language=zh-cn";
		// The cookie store from Global is shared with this request instead of starting empty.
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				MyDialog2.Hide();
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// optJSONArray gives null when "message" is missing or is not an array, which
					// leads to the no-data branch below.
					jsonArray = jsonObject.optJSONArray("message");
					if (jsonArray == null || jsonArray.length() == 0) {
						mListView.setVisibility(View.GONE);
						rl_no_data.setVisibility(View.VISIBLE);
						iv_no_data.setImageResource(R.drawable.nodata);
					} else {
						JSONObject json;
						// getJSONObject and getString throw JSONException on a missing row or key.
						// The catch then keeps the items parsed so far, but no adapter is set for
						// them.
						for (int i = 0; i < jsonArray.length(); i++) {
							json = jsonArray.getJSONObject(i);
							MessageItem item = new MessageItem();
							item.iv_header = json.getString("profile");
							item.iv_pic = json.getString("preview");
							item.tv_name = json.getString("nickname");
							item.tv_create_time = json.getString("create_date");
							item.id = json.getString("id");
							item.item_id = json.getString("item_id");
							// Appends to the list; here only reload empties it, so a fetch after
							// reload starts from an empty list.
							mMessageItems.add(item);
						}
						// A new adapter is built on each successful fetch, and cancelCollect's
						// callback refreshes whichever one was stored last.
						mAdapter = new MyAdapater(MyCollectActivity2.this,
								R.layout.swipe_item_content,
								R.layout.swipe_item_action_collect, mMessageItems);
						mListView.setAdapter(mAdapter);
					}
				} catch (JSONException e) {
					MyDialog2.Hide();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// On a network or HTTP error the dialog is hidden and neither the list nor the
				// no-data view changes.
				MyDialog2.Hide();
			}
		});
	}

	/**
	 * One favourite row. The iv_ fields hold image URLs and the tv_ fields hold texts. id is the
	 * favourite record that a delete sends, and item_id is the favourited item passed on as cid.
	 */
	public class MessageItem {
		public String item_id;
		public String iv_header;
		public String iv_pic;
		public String tv_name;
		public String tv_create_time;
		public String id;
		public SlideView slideView;
	}

	/**
	 * Fills the content and action views that SwipeLayoutAdapter hands over for each position, and
	 * handles the delete round trip.
	 */
	class MyAdapater extends SwipeLayoutAdapter<MessageItem> {
		private List<MessageItem> _data;

		/**
		 * Images are cached on disk only, decoded as RGB_565 (2 bytes per pixel) and subsampled by
		 * a whole-number factor to fit the view.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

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
					_data.get(position).iv_header, iv_header, options);
			// Every "m3u8" in the preview URL becomes "jpg", e.g. "a/b.m3u8" is loaded as
			// "a/b.jpg".
			String url = _data.get(position).iv_pic
					.replace("m3u8", "jpg");
			ImageLoader.getInstance().displayImage(url, iv_pic, options);
			tv_name.setText(_data.get(position).tv_name);
			tv_create_time.setText(_data.get(position).tv_create_time);
			
			// The position is stored as the view's tag and read back on click, giving itemclick an
			// index into mMessageItems and jsonArray.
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
							// The row leaves the local list and the list is redrawn at once; a
							// delete that fails reloads the list from the server. The response
							// content is not checked.
							_data.remove(position);
							// Removing the same index keeps jsonArray aligned with _data, which
							// itemclick relies on.
							jsonArray.remove(position);
							notifyDataSetChanged();
							cancelCollect(id);
						}
					});

		}
		/**
		 * cid is appended to the query as given. The reply only needs to parse as JSON to count as
		 * done.
		 */
		private void cancelCollect(String cid) {
			MyDialog2.Show(MyCollectActivity2.this.getResources().getString(R.string.is_cancel_collect), MyCollectActivity2.this,
					false);
			AsyncHttpClient client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			String url = AppConfig.serverString + "example_app/php/fav/favorites.php?action=delete&language=zh-cn&id="+ cid;
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					MyDialog2.Hide();
					try {
						JSONObject json = new JSONObject(new String(responseBody));
						Log.i("test",json.toString());
						
						// The row was already removed before the request, so this only redraws the
						// adapter stored last.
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

		// the favourite may still be on the server: the list shows again what it holds
		private void reload() {
			// Emptying and redrawing first keeps the rows from showing twice once reqData appends
			// the fresh ones.
			_data.clear();
			notifyDataSetChanged();
			reqData();
		}
	}
	private class ViewHolder {
		public ImageView iv_header;
		public ImageView iv_pic;
		public TextView tv_name;
		public TextView tv_create_time;
		public LinearLayout del_layout;
		public SwipeLayout swipe;
	}

	/**
	 * When another view reports a slide, the previously open row is shrunk. A status of 2 then
	 * records this view as the open one, and the cast requires the caller to be a SlideView.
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
		
		Intent intent = new Intent();
		// cid carries the favourited item's id, while _id below carries the favourite record's id.
		intent.putExtra("cid", mMessageItems.get(position).item_id);
		intent.putExtra("iv_header", mMessageItems.get(position).iv_header);
		intent.putExtra("imagepath", mMessageItems.get(position).iv_pic);
		intent.putExtra("tv_name", mMessageItems.get(position).tv_name);
		intent.putExtra("tv_create_time", mMessageItems.get(position).tv_create_time);
		intent.putExtra("_id", mMessageItems.get(position).id);
		
		try {
			// jsonArray.get throws JSONException when nothing is stored at the position, and the
			// catch only skips the data extra.
			if(jsonArray!=null){
				intent.putExtra("data", jsonArray.get(position).toString());
				String data = jsonArray.get(position).toString();
				System.out.println("data:" + data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// MyPostingActivity sends true for the same extra.
		intent.putExtra("isMyPosting", false);
		
		intent.setClass(this, CommunityViewActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Only the back row is registered here, and it closes the screen.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}
}
