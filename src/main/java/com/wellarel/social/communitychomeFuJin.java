/*
 * Shows nearby community posts in a pull-to-refresh XListView, with two sub-tabs: rb_shipin
 * selects the "vid" array and rb_xiangce the "pic" array of the same "around" response. The flow
 * starts in the constructor: it asks for a location, and the location handler then requests the
 * first page for the checked tab. After that, pull-down (onRefresh) and pull-up (onLoadMore) fetch
 * more pages. All paths fill the shared datalistList, which MySimpleAdapter reads directly. cpage
 * carries the page number from one request to the next, and root_imagepathString carries the image
 * path prefix that the item click handler later sends on.
 */
package com.wellarel.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.lbs.baidu;
import com.wellarel.widget.CircularImage;
import com.wellarel.utils.NetsConstant;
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

/**
 * The class listens both to XListView pull gestures and to clicks on the two sub-tab radio
 * buttons, so both kinds of event land in the same request methods and share the paging fields.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak", "ViewHolder" })
public class communitychomeFuJin implements XListView.IXListViewListener, View.OnClickListener {
	
	Context context;
	private XListView listView;
	SimpleAdapter adapter;
	private GetDataTask getDataTask;
	private LinearLayout failLayout;
	private LinearLayout loadLayout;
	private View view;
	// Stays 0.0 until a usable location fix arrives, and every "around" URL sends it as lat.
	private double currentLat;
	// Longitude for the "around" URL, sent as the long parameter; it also defaults to 0.0.
	private double currentGit;
	// Page number used for the first load and for refresh; nothing shown changes it from 1.
	private int currentHomePageIndex = 1;
	// Lowered by one whenever a tab request returns an empty array. The tab requests read it only
	// when getDataTask exists with a non-zero type.
	private int currentLastPageIndex = 1;
	// Backing list for both the adapter and all request handlers. Post maps are keyed by cid,
	// title, media, imgpath and so on; loadfromservercategory refills it with maps that carry id,
	// tagname, data and imgpath instead.
	private List<Map<String, Object>> datalistList = new ArrayList<Map<String, Object>>();// 社区主页数据
	Map<String, Object> cacheMap = new HashMap<String, Object>();
	Map<String, Object> cacheimageMap = new HashMap<String, Object>();
	// Last page number asked for. onLoadMore increments it before building its URL, so after a
	// refresh sets it to 1 the next pull-up asks for page 2.
	private int cpage;
	private RadioButton rb_shipin;
	private RadioButton rb_xiangce;
	private Bitmap cachebiBitmap;
	// Image path prefix from the latest reqXiangCeData or requestVideoData response; onRefresh and
	// onLoadMore use only local copies, so they never change it.
	private String root_imagepathString;
	
	// The location request starts before the radio buttons are looked up and wired. The location
	// handler reads rb_shipin only when its message arrives.
	public communitychomeFuJin(Context _context,XListView _listView,View _view)
	{
		super();
		context=_context;
		listView=_listView;
		this.view = _view;
		loadAddress();
		cachebiBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.wellarel);
		
		// The radio buttons are looked up through the list view, so they must be part of the
		// list's own layout, such as a header.
		rb_shipin = (RadioButton) listView.findViewById(R.id.rb_shipin);
		rb_xiangce = (RadioButton) listView.findViewById(R.id.rb_xiangce);
		rb_shipin.setOnClickListener(this);
		// Checking video here makes the location callback request the video tab by default.
		rb_shipin.setChecked(true);
		rb_xiangce.setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
	}
	
	// Asks the baidu helper for a location and gets the answer as a Handler message. The message's
	// what is the fix type, and its obj is the BDLocation.
	private void loadAddress()
	{
		baidu bd = new baidu();
		bd.GetLocation(context,3000,new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				// Only GPS, network and offline fixes update the coordinates. With any other
				// result the request below still goes out with the previous values, which are 0.0
				// on first use.
				if(msg.what==BDLocation.TypeGpsLocation||msg.what==BDLocation.TypeNetWorkLocation||msg.what==BDLocation.TypeOffLineLocation) {
					BDLocation local = (BDLocation) msg.obj;
					currentLat=local.getLatitude();
					currentGit=local.getLongitude();
				}
				// the first page is asked for around the position just found
				if (rb_shipin.isChecked()) {
					requestVideoData();
				}else {
					reqXiangCeData();
				}
			}
		});
	}
	
    /**
     * 请求相册数据
     */
    private void reqXiangCeData() {
    	// The page is currentHomePageIndex (1) unless getDataTask exists with a non-zero type. In
    	// that case it is currentLastPageIndex + 1; for example, after one empty page lowers the
    	// index to 0, the page is 1.
    	cpage=currentHomePageIndex;
    	if (getDataTask!=null && getDataTask.type!=0){
    		cpage=currentLastPageIndex+1;
    	}
	    AsyncHttpClient client = new AsyncHttpClient();
		// The picture tab uses the same "around" endpoint as the video tab and reads the "pic"
		// array from the reply.
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?action=around&language=zh_cn&page="+cpage+"&lat="+currentLat+"&long="+currentGit;
	    
	    // Sends the app-wide cookie store from Global, so the request goes out with the current
	    // session.
	    BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// 请求成功
				if (statusCode == 200) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int error = jsonObject.getInt("error");
						if (error == 0) {
							JSONArray arrayPic = jsonObject.getJSONObject("message").getJSONObject("list").getJSONArray("pic");
							// An empty page moves the last-page index back and shows the no-data
							// image and the nearby header. The loop below then adds nothing, but
							// the adapter is still rebuilt.
							if (arrayPic.length() == 0) {
								currentLastPageIndex--;
								ImageView diyiyeTip = (ImageView) view.findViewById(R.id.iv_no_shuju);
								diyiyeTip.setVisibility(View.VISIBLE);
								listView.findViewById(R.id.rl_fujin_header).setVisibility(View.VISIBLE);
							}
							// Overwrites the shared prefix that the item click handler sends as
							// root_imagepathString.
							root_imagepathString = jsonObject.getJSONObject("message").getString("image_path");
							int len = arrayPic.length();
							for (int i = 0; i < len; i++) {
								JSONObject json = arrayPic.getJSONObject(i);
								boolean isexists = false;
								// Skips a post whose id already matches some entry's cid. This
								// linear scan means a page that repeats earlier posts adds no
								// duplicates.
								for (int j = 0; j < datalistList.size(); j++) {
									if (datalistList.get(j).get("cid").toString().equals(json.getString("id"))) {
										isexists = true;
										break;
									}
								}
								if (!isexists) {
									final Map<String, Object> map = new HashMap<String, Object>();
									map.put("userIco", json.getString("profile"));
									map.put("userName", json.getString("owner"));
									map.put("nickname", json.getString("nickname"));
									map.put("addTime", json.getString("create_date"));
									map.put("infoImage", json.getString("media"));// 封面
									map.put("title", json.getString("text_content"));
									map.put("love", json.getString("read_count"));
									map.put("comments", json.getString("community"));
									map.put("tag_id", json.getString("tag_id"));
									map.put("cid", json.getString("id"));
									map.put("imgpath", root_imagepathString);
									map.put("media", json.getString("media"));
									map.put("data", json.toString());
									// Posts go to the head only when getDataTask has type 0 and
									// the list is non-empty. Inserting each one at index 0
									// reverses the page's order: [a, b] becomes [b, a, ...old].
									if (getDataTask!=null && getDataTask.type==0 && datalistList.size()>0){
										datalistList.add(0, map);
									}else{
										datalistList.add(map);
									}
								}
							}
							// A new adapter is built and set on every successful reply, so
							// notifyDataSetChanged below goes to that new instance.
							loadListView();
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,  byte[] responseBody, Throwable error) {
			}
		});
	}
    
	/**
     * 请求视频数据
     */
    private void requestVideoData() {
    	// Same page choice as reqXiangCeData: page 1, or currentLastPageIndex + 1 when getDataTask
    	// exists with a non-zero type.
    	cpage=currentHomePageIndex;
    	if (getDataTask!=null && getDataTask.type!=0){
    		cpage=currentLastPageIndex+1;
    	}
	    AsyncHttpClient client = new AsyncHttpClient();
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?action=around&language=zh_cn&page="+cpage+"&lat="+currentLat+"&long="+currentGit;
	    
	    BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int error = jsonObject.getInt("error");
						if (error == 0) {
							JSONArray arrayVid = jsonObject.getJSONObject("message").getJSONObject("list").getJSONArray("vid");
							//没有可刷新的页数时
							if (arrayVid.length() == 0 ) {
								// An empty video page lowers only the page index; unlike the
								// picture tab, it does not show the no-data image.
								currentLastPageIndex--;
							}
							// Like the picture tab, this updates the shared prefix used by the
							// item click handler.
							root_imagepathString = jsonObject.getJSONObject("message").getString("image_path");
							//遍历放入数据集合
							int len = arrayVid.length();
							// Uses the same cid check and head-or-tail insertion as the picture
							// tab.
							for (int i = 0; i < len; i++) {
								JSONObject json = arrayVid.getJSONObject(i);
								boolean isexists = false;
								for (int j = 0; j < datalistList.size(); j++) {
									if (datalistList.get(j).get("cid").toString().equals(json.getString("id"))) {
										isexists = true;
										break;
									}
								}
								if (!isexists) {
									final Map<String, Object> map = new HashMap<String, Object>();
									map.put("userIco", json.getString("profile"));
									map.put("userName", json.getString("owner"));
									map.put("nickname", json.getString("nickname"));
									map.put("addTime", json.getString("create_date"));
									map.put("infoImage", json.getString("media")); // 封面
									map.put("title", json.getString("text_content"));
									map.put("love", json.getString("read_count"));
									map.put("comments", json.getString("community"));
									map.put("tag_id", json.getString("tag_id"));
									map.put("cid", json.getString("id"));
									map.put("imgpath", root_imagepathString);
									map.put("media", json.getString("media"));
									map.put("data", json.toString());
									if (getDataTask!=null && getDataTask.type==0 && datalistList.size()>0){
										datalistList.add(0, map);
									}else{
										datalistList.add(map);
									}
								}
							}
							loadListView();
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// 请求失败
			}
		});
	}
	// The empty from/to arrays turn off SimpleAdapter's own binding; MySimpleAdapter.getView fills
	// every row itself from datalistList.
	private void loadListView() {
		adapter = new MySimpleAdapter(context, //
				datalistList,// 数据源
				R.layout.listview_communityhome_new,// ListItem的XML实现
				new String[0],
				new int[0]);
		listView.setAdapter(adapter);
	}
 
	
	@Override
	public void onRefresh() {
		    // Resets cpage to the first page so the next pull-up continues from page 2. The URL
		    // asks for page 1 directly.
		    cpage=currentHomePageIndex;
		    AsyncHttpClient client = new AsyncHttpClient();
			// Uses the current coordinates, so a refresh after a later location fix asks about the
			// new position.
			String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?action=around&language=zh_cn&page=1&lat="+currentLat+"&long="+currentGit;
		    BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			client.get( urlString, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					if (statusCode != 200) { // 请求失败
						loadfail();
					} else { // 请求成功
						String result = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(result); 
							int error=jsonObject.getInt("error");
							if(error != 0){
								 loadfail(); 
							}else{
								final String imagepathString=jsonObject.getJSONObject("message").getString("image_path"); 
								JSONObject listObject = jsonObject.getJSONObject("message").getJSONObject("list");
								JSONArray arrayPic = null;
								//判断选中状态
								if (rb_shipin.isChecked()) {
									 // The array comes from whichever tab is checked, so one
									 // refresh reply serves either tab.
									 arrayPic = listObject.getJSONArray("vid");
								}else if (rb_xiangce.isChecked()) {
									 arrayPic = listObject.getJSONArray("pic");
								}	
								// The list is cleared only after the reply has parsed up to here.
								// A failed or malformed reply keeps the old rows.
								datalistList.clear();
								final int len = arrayPic.length();
								for (int i = 0; i < len; i++) {
									JSONObject json=arrayPic.getJSONObject(i); 
									final Map<String, Object> map = new HashMap<String, Object>();
									map.put("userIco", json.getString("profile"));
									map.put("userName", json.getString("owner"));
									map.put("nickname", json.getString("nickname"));
									map.put("addTime", json.getString("create_date"));
									map.put("infoImage", json.getString("media"));// 封面
									map.put("title", json.getString("text_content"));
									map.put("love", json.getString("read_count"));
									map.put("comments", json.getString("community"));
									map.put("tag_id", json.getString("tag_id"));
									map.put("cid", json.getString("id"));
									map.put("imgpath", imagepathString);
									map.put("media", json.getString("media"));
									map.put("data", json.toString());
									//遍历子条目视频刷新一页时添加进头部
									if (getDataTask!=null && getDataTask.type==0 && datalistList.size()>0){
										// Unlike the tab requests, there is no cid check here,
										// because the list was just cleared.
										datalistList.add(0, map);
									}else{
										datalistList.add(map);
									}
								}
								// The no-data image is hidden only when the refresh returned
								// posts; an empty reply leaves it as it was.
								if (len > 0) {
									view.findViewById(R.id.iv_no_shuju).setVisibility(View.GONE);
								}
								// Ends the pull-down animation only on a parsed success; a non-200
								// status or error code ends it through loadfail instead.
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
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					// 结束刷新
					listView.stopRefresh();
				}
			});
	}
	/**
	 * 加载失败显示的信息
	 */
	void loadfail() {
		// Both layouts are null-checked because nothing shown assigns them, so this method ends up
		// only stopping the pulls.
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
	
	// type 1 builds a fresh adapter; any other value assumes an adapter already exists and only
	// notifies it.
	void loadfromservercategory(final int type) {

			AsyncHttpClient client = new AsyncHttpClient();
			// Calls a different action (getAlbum, page 1) and sends no cookie store and no
			// coordinates.
			String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?language=zh_cn&action=getAlbum&page=1";
			client.get(urlString, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					// 请求完成
					listView.stopLoadMore();
					// Both pull states stop before the status check, so whichever gesture was
					// active ends on any successful reply.
					listView.stopRefresh();

					if (statusCode != 200) { // 请求失败
						loadfail();
					} else { // 请求成功
						String result = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(result);

							if (jsonObject.getInt("error") != 0) {
								loadfail();
							} else {
								String imagepathString = jsonObject.getJSONObject("message").getString("image_path");
								JSONArray array = jsonObject.getJSONObject("message").getJSONArray("list");
								// Replaces the list with album entries: each holds a tag id, tag
								// name, the raw "data" value and the image path prefix.
								datalistList.clear();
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

								// type 1 rebuilds the adapter; GetDataTask passes 0, which only
								// notifies the adapter already set.
								if (type == 1) {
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

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					// 请求完成
					listView.stopLoadMore();
					listView.stopRefresh();

					// 数据加载失败
					loadfail();
				}

			});
		
		
	}
	@Override
	public void onLoadMore() {
		// 将页码增加1
		cpage += 1;
		// cpage is advanced by the increment just above before this request is built.
		AsyncHttpClient client = new AsyncHttpClient();
		String urlString = NetsConstant.HostName + "/daza_app/php/community/index.php?action=around&language=zh_cn&page="+cpage+"&lat="+currentLat+"&long="+currentGit;
		BasicCookieStore bcs = Global.GetCookies();
		client.setCookieStore(bcs);
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				if (statusCode != 200) { // 请求失败
					loadfail();
				} else { // 请求成功
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result); 
						int error=jsonObject.getInt("error");
						if(error != 0){
							 loadfail(); 
						}else{
							final String imagepathString=jsonObject.getJSONObject("message").getString("image_path"); 
							// Reads the array that matches the tab checked when the reply arrives,
							// not when the pull started.
							JSONArray arrayPic = jsonObject.getJSONObject("message").getJSONObject("list").getJSONArray(rb_shipin.isChecked() ? "vid" : "pic");
							final int len = arrayPic.length();
							for (int i = 0; i < len; i++) {
								JSONObject json=arrayPic.getJSONObject(i); 
								final Map<String, Object> map = new HashMap<String, Object>();
								map.put("userIco", json.getString("profile"));
								map.put("userName", json.getString("owner"));
								map.put("nickname", json.getString("nickname"));
								map.put("addTime", json.getString("create_date"));
								map.put("infoImage", json.getString("media"));// 封面
								map.put("title", json.getString("text_content"));
								map.put("love", json.getString("read_count"));
								map.put("comments", json.getString("community"));
								map.put("tag_id", json.getString("tag_id"));
								map.put("cid", json.getString("id"));
								map.put("imgpath", imagepathString);
								map.put("media", json.getString("media"));
								map.put("data", json.toString());
								//遍历子条目视频刷新一页时添加进头部
								if (getDataTask!=null && getDataTask.type==0 && datalistList.size()>0){
									// Appends to the tail unless getDataTask has type 0 and the
									// list is non-empty. In that case each post goes to the head,
									// in reverse order.
									datalistList.add(0, map);
								}else{
									datalistList.add(map);
								}
							}
							// Stops the pull-up only after the new rows are in the list; a parse
							// error stops it in the catch below.
							listView.stopLoadMore();
							// a first page that failed left no adapter
							if (adapter == null) {
								loadListView();
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						listView.stopLoadMore();
					}
					
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				// 请求完成
				// 数据加载失败
				listView.stopLoadMore();
			}
		});
	}
	// Switching tabs empties the list before the request, so the old tab's rows do not mix with
	// the new reply. The cid check then adds every post.
	@Override
	public void onClick(View v) {
		// the other sub-tab's list replaces the "no posts" tip of an empty page
		view.findViewById(R.id.iv_no_shuju).setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.rb_shipin:
			// The adapter is not notified here, so the old rows stay on screen until the reply
			// rebuilds the adapter.
			datalistList.clear();
			requestVideoData();
			break;
		case R.id.rb_xiangce:
			datalistList.clear();
			reqXiangCeData();
			break;
		default:
			break;
		}
	}
	
	// An AsyncTask whose only job is to trigger loadfromservercategory(0) on the main thread once
	// it finishes. The type field also steers the page and insertion choices in the request
	// methods.
	class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Read by the request methods: 0 selects head insertion, and any non-zero value selects
		 * the currentLastPageIndex + 1 page.
		 */
		public int type=-1;
		
		public GetDataTask(int t) {
			type = t;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// The Handler is created in onPostExecute, which runs on the main thread, so its
			// message also runs the album reload there.
			final Handler cHandler = new Handler() {
				public void handleMessage(Message msg) {
					loadfromservercategory(0);
				}
			};
			// The posted runnable only sends an empty message, so the reload happens two queue
			// turns after the task finishes.
			cHandler.post(new Runnable() {
				@Override
				public void run() {
					cHandler.sendEmptyMessage(0);
				}
			});
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// No background work is done; the result is always null and onPostExecute ignores it.
			return null;

		}
	}

	// Reads datalistList directly instead of the list handed to the super constructor. Both point
	// to the same list, so changes show up after notifyDataSetChanged.
	class MySimpleAdapter extends SimpleAdapter{

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public int getCount() {
			// The count follows the live list size, so rows added or removed by any handler count
			// as soon as the adapter is notified.
			return datalistList.size();
		}

		@Override
		public Object getItem(int position) {
			return datalistList.get(position);
		}

		@Override
		public long getItemId(int position) {
				// Every row reports id 0, so row ids cannot tell items apart.
				return 0;
		}
		/**
		 * Each row needs title, nickname, addTime, love, media, imgpath and userIco in its map.
		 * These are the keys the post requests put in.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates the row and caches its child views in a ViewHolder tag only for new views;
			// recycled views reuse the tag.
			if(convertView==null){
				convertView=View.inflate(context, R.layout.listview_communityhome_new, null);

				holder=new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.textView4);
				holder.tv_nickname = (TextView) convertView.findViewById(R.id.rightLabel);
				holder.tv_create_time = (TextView) convertView.findViewById(R.id.textView2);
				holder.tv_read_count = (TextView) convertView.findViewById(R.id.tv_read_count);
				holder.iv_picture = (ImageView) convertView.findViewById(R.id.pimg_mult);
				holder.iv_head_pic = (CircularImage) convertView.findViewById(R.id.imageView5);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// The map is looked up by position on every bind, so a recycled row always shows the
			// entry at its current position.
			final Map<String, Object> map=datalistList.get(position);
			//配置内容
			holder.tv_title.setText(map.get("title").toString());
			holder.tv_nickname.setText(map.get("nickname").toString());
			holder.tv_create_time.setText(map.get("addTime").toString());
			holder.tv_read_count.setText(map.get("love").toString());
			// Images are cached on disk but not in memory and decoded as RGB_565 with inSample
			// scaling. This keeps list scrolling memory low, at the cost of reloading from disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
			//判断是否为视频缩略图
			if (map.get("media").toString().contains("m3u8")) {
				// For a stream, the preview is the same path with m3u8 replaced by jpg. For
				// example, imgpath "p/" and media "v/1.m3u8" load "p/v/1.jpg".
				ImageLoader.getInstance().displayImage(map.get("imgpath").toString()+map.get("media").toString().replace("m3u8", "jpg"), holder.iv_picture,
						options);
			}else {
				ImageLoader.getInstance().displayImage(map.get("imgpath").toString()+map.get("media").toString(), holder.iv_picture,
						options);
			}
			// userIco is used as a full address, without the imgpath prefix.
			ImageLoader.getInstance().displayImage(map.get("userIco").toString(), holder.iv_head_pic,
					options);
			// The listener is set again on every bind and captures this row's map. A recycled view
			// therefore opens the post it now shows, not an earlier one.
			holder.iv_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("cid", map.get("cid").toString());
					intent.putExtra("tid", map.get("tag_id").toString());
					intent.putExtra("imagepath", map.get("imgpath").toString()+map.get("media").toString());
					intent.putExtra("data", map.get("data").toString());
					// Sends the shared prefix from the latest tab request. It can differ from this
					// row's own imgpath entry, which the refresh and load-more replies set.
					intent.putExtra("root_imagepathString", root_imagepathString);
					intent.setClass(context, CommunityViewActivity.class);
					context.startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
	
	// Holds a row's child views so getView finds them once per inflated view instead of on every
	// bind.
	private static class ViewHolder{
	TextView	tv_title;
	TextView	tv_nickname;
	TextView	tv_create_time;
	TextView	tv_read_count;
	ImageView	iv_picture;
	CircularImage iv_head_pic;
	}
}
