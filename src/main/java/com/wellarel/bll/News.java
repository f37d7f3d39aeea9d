/*
 * Fetches the article list from the AppConfig server and shows it in a pull-to-refresh list inside
 * a given LinearLayout. LoadNews stores the context and layout and starts the first load. A good
 * reply fills the static datalist, and on the first load createListView builds the list. A pull
 * runs GetDataTask, which leads back to loadnews(1) to refill datalist and end the refresh. The
 * adapter reads datalist directly, so every instance shows the same rows.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.Utils;
import com.wellarel.view.NewViewActivity;
import com.wellarel.core.AppConfig;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ViewHolder" })
public class News {
	PullToRefreshListView  pullToRefreshListView;
	ListAdapter mAdapter;
	// Static, so it is shared by all instances and cleared whenever a reply with error 0 arrives;
	// a second News shows whatever the last load produced.
	static  List<Map<String,Object>> datalist = new ArrayList<Map<String,Object>>();
	LinearLayout llcontentview;
	Context _context;
	Bitmap cachebmp;
	private boolean isNew ;
	// isNew chooses where the list lives. false builds a new PullToRefreshListView and adds it to
	// the layout. true reuses pullToRefreshListView, which only the second overload sets, and
	// hides the layout instead.
	public void LoadNews(Context context,LinearLayout llcontentviewlayout,boolean isNew) {
		this.isNew = isNew;
		cachebmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.wellarel);
		_context  = context;
		llcontentview = llcontentviewlayout;		
		loadnews(0);
	}
	
	public void LoadNews(Context context,LinearLayout llcontentviewlayout,boolean isNew,PullToRefreshListView  listView) {
		pullToRefreshListView = listView;
		LoadNews(context,llcontentviewlayout,isNew);
	}
	
	
	/**
	 * 加载消息
	 * @param type 0 首次加载，1 刷新
	 */
	void loadnews(final int type)
	{   
		
		 final String urlString = AppConfig.serverString + "mobile_app/php/article/getArticleList.php?language=cn_zh";
		 AsyncHttpClient client = new AsyncHttpClient(); 
		 client.get(urlString,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try
				{
					// On the first load the progress view is hidden as soon as any reply arrives;
					// the null check covers a layout without it.
					if(type ==0)
					{
						View process = llcontentview.findViewById(R.id.loadnewsprocess);
						if(process != null)
						process.setVisibility(View.GONE);
					}
					
					if(statusCode == 200){
						String results = new String(responseBody);
						JSONObject jObj = new JSONObject(results);
						// A nonzero error field is treated like an HTTP failure by calling
						// onFailure directly.
						int error = jObj.getInt("error");		
						if(error != 0){
							onFailure(statusCode, headers, responseBody, null);
							return ;
						}			
						
						datalist.clear();
						jObj = jObj.getJSONObject("message");
						JSONArray jarry = jObj.getJSONArray("list");
						int len = jarry.length();
						for(int i=0;i<len;i++)
						{
							JSONObject obj = jarry.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("id",obj.getString("id"));								
							map.put("title",obj.getString("title"));	
							map.put("image",obj.getString("img"));	
							// Blanks and HTML tags are stripped before the cut, so the
							// 40-character limit applies to the stripped text: a 100-character
							// result keeps its first 40, and a 25-character one stays whole.
							String desc = Utils.delHTMLTag(Utils.replaceBlank(obj.getString("content")));
							// 摘要最多取前40个字符
							map.put("desc", desc.substring(0, Math.min(40, desc.length())));							
							map.put("content", obj.getString("content"));	
							datalist.add(map);
						}
						// The first load builds the list and attaches the adapter; a refresh
						// already has mAdapter, so it only notifies it and closes the pull
						// indicator.
						if(type ==0)
						{
							createListView();
						}
						else
						{
							((BaseAdapter)mAdapter).notifyDataSetChanged();	
							pullToRefreshListView.onRefreshComplete();
						}
						
					}
					else
					{
						onFailure(statusCode, headers, responseBody, null);
					}
				}catch(JSONException e){								
					e.printStackTrace();
					if(type ==0)
					{
						View view = llcontentview.findViewById(R.id.loadnewsfail);
						if(view!=null)
						view.setVisibility(View.VISIBLE);
					}
					else
					{
						onFailure(statusCode, headers, responseBody, e);
					}
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A refresh has replaced the failure and progress views with the list: it ends the
				// pull and tells the failure instead.
				if(type ==0)
				{
					llcontentview.findViewById(R.id.loadnewsfail).setVisibility(View.VISIBLE);
					llcontentview.findViewById(R.id.loadnewsprocess).setVisibility(View.GONE);
				}
				else
				{
					pullToRefreshListView.onRefreshComplete();
					Toast.makeText(_context, R.string.txt_news_load_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});		 
	}
	
	void createListView()
	{
		if(!isNew){
			// With isNew true, the list view must already have been set by the second LoadNews
			// overload.
			pullToRefreshListView = new PullToRefreshListView(_context);
		}
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(_context, System.currentTimeMillis(),
												DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						new GetDataTask().execute();
					}
		});
		pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});		
		// The adapter wraps datalist itself, so later refills reach it through
		// notifyDataSetChanged.
		mAdapter = getAdapter(_context, datalist);
		pullToRefreshListView.setAdapter(mAdapter);				
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				// position is one past the data index, so position 1 opens datalist entry 0; the
				// full content, not the short desc, is sent as the desc extra.
				Map<String,Object> map = datalist.get(position-1);
				Intent intent = new Intent();
				intent.putExtra("title", map.get("title").toString());
				intent.putExtra("image", map.get("image").toString());
				intent.putExtra("desc", map.get("content").toString());
				intent.setClass(_context,NewViewActivity.class);
				_context.startActivity(intent);
			}
		});		
		// The progress and failure views are removed; with isNew true the layout is then hidden,
		// because the list is shown elsewhere.
		llcontentview.removeAllViews();
		if(!isNew){
			llcontentview.addView(pullToRefreshListView);
		}else{
			llcontentview.setVisibility(View.GONE);
		}
		
		
	}
	
	// Does no background work and only hands the refresh to the UI thread: onPostExecute posts a
	// Runnable that sends a message, and that message's handler calls loadnews(1).
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@SuppressLint("HandlerLeak")
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			Handler cHandler = new Handler(){
				@Override
				public void handleMessage(android.os.Message msg) {
					loadnews(1);
					
				}				
			};
			cHandler.post(new Runnable() {
				
				@Override
				public void run() {
					cHandler.sendEmptyMessage(0);
				}
			});
		}
	}
	
	SimpleAdapter getAdapter(Context context,List<Map<String,Object>> list)
	{   
		MySimpleAdapter adapter=new MySimpleAdapter(context,list,R.layout.view_home_localservices,
				new String[] {"id","title","image", "desc","imgpath"}, new int[] {
						R.id.textView1,R.id.TextView08,R.id.ImageView04,R.id.TextView07});
		return adapter;
	} 
	
	public static class ViewHolder {
		TextView  title;
		TextView  desc;
		TextView  image;
		ImageView bitmap;
	}

	// getCount, getItem and getView read the static datalist rather than the list given to the
	// constructor, and getItemId is always 0.
	public  class MySimpleAdapter extends SimpleAdapter {
		Map<String,Bitmap> cacheBitmapsMap=new HashMap<String,Bitmap>();   
		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder viewHolder ;
			// Recycled rows reuse the ViewHolder kept in the tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(_context, R.layout.view_home_localservices, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.TextView08);
				viewHolder.desc = (TextView) convertView.findViewById(R.id.TextView07);
				viewHolder.image = (TextView)convertView.findViewById(R.id.loadimgpath);
				viewHolder.bitmap = (ImageView) convertView.findViewById(R.id.ImageView04);
				convertView.setTag(viewHolder);
			}else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String,Object> map = datalist.get(position);
			viewHolder.title.setText(map.get("title").toString());
			viewHolder.desc.setText(map.get("desc").toString());
			// The image field holds only a file name, which is joined to the server's article
			// image directory to form the URL.
			String imagepath = AppConfig.serverString + "mobile_app/admin/article/images/"+ map.get("image").toString();
			// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and IN_SAMPLE_INT
			// shrinks large images by an integer sample factor while decoding.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)//设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)//设置下载的图片是否缓存在磁盘中  
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();			
			// ImageLoader.getInstance() must have been initialised with a configuration before
			// this runs, or displayImage throws.
			ImageLoader.getInstance().displayImage(imagepath, viewHolder.bitmap,options);
			return convertView;
		}
	}
}
