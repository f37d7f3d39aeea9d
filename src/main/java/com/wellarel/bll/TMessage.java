/*
 * Builds the message screen. It loads all messages through com.wellarel.core.db.TMessage, clears
 * whatever a previous load appended to the container, and shows either a no-data image or a
 * ListView bound to MySimpleAdapter. Every loaded message is marked with state 1 afterwards. The
 * message list is a static field read by the adapter, deleteAll and getItemCount, so
 * LoadMessageList must run before any of them.
 */
package com.wellarel.bll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.core.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class TMessage {
	private ListView listView;
	private LinearLayout ll_pb;
	private SimpleAdapter adapter;
	/**
	 * Static, so it is shared by all instances. A later load by any instance replaces the list
	 * that an earlier adapter reads in getView.
	 */
	static List<Map<String, Object>> messageList;
	private com.wellarel.core.db.TMessage dal;
	Context _context;
	public ListView LoadMessageList(Context context,LinearLayout cLayout)
	{
		_context=context;
		dal=new com.wellarel.core.db.TMessage();
		//获取消息列表
		messageList=dal.GetMessages(-1);
		ll_pb=(LinearLayout) cLayout.findViewById(R.id.ll_pb);
		// Child 0 is kept and every later child is removed. With only one child this becomes
		// removeViews(1, 0), which removes nothing.
		cLayout.removeViews(1, cLayout.getChildCount()-1);//the list a previous load added after ll_pb
		if (messageList.size()==0) //无消息数据
		{
			//隐藏进度条
			ll_pb.setVisibility(View.GONE);
			//创建消息容器
			RelativeLayout l=new RelativeLayout(context);
			l.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			
			ImageView iv_nodata=new ImageView(context);
			//ImageView.ScaleType.FIT_XY 填充方式为拉伸      FIT_CENTER适应居中   Matrix：从左上角开始原尺度   Fitxy图片在拉伸后充满   Center_crop中心对准 原尺寸   Center_inside不管是否拉伸充满全屏 
			iv_nodata.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ImageLoader.getInstance().displayImage("assets://nodata.png", iv_nodata);
			RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(10, 175, 10, 175);
			l.addView(iv_nodata, param);
			
			cLayout.addView(l);
		}
		else 
		{
			//隐藏进度条
			ll_pb.setVisibility(View.GONE);
			// The from/to arrays only satisfy the constructor. getView below binds both TextViews
			// itself from messageList.
			adapter=new MySimpleAdapter(context, messageList, R.layout.listview_message, 
					new String[]{"createdate","Content"}, new int[]{R.id.textView1,R.id.textView2});
			listView=new ListView(context);
			listView.setAdapter(adapter);
			//取消分割线
			listView.setDividerHeight(0);
			cLayout.addView(listView);
		}
		
		//设置所有消息为已读取  state=1
		int len=messageList.size();
		// Marking runs after the views are built. Every row must have a non-null "MsgID" value, or
		// toString throws.
		for (int i=0;i<len;i++)
		{
			String msgId=messageList.get(i).get("MsgID").toString();
			dal.UpdateState(msgId, 1);
		}
		
		// listView is only assigned when messages exist, so a first load with no messages returns
		// null.
		return listView;
	}

	//删除所有消息
	public void deleteAll()
	{
		// dal is created in LoadMessageList, so calling this first throws a NullPointerException.
		dal.DelAll();
		// This clears the same list object the adapter holds, so the notify call below redraws it
		// empty.
		messageList.clear();
		//无消息时未创建适配器
		if (adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	//获取消息条数
	public int getItemCount()
	{
		return messageList.size();
	}
	class MySimpleAdapter extends SimpleAdapter
	{
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView==null)
			{
				// Only inflates when no recycled row is offered; otherwise the old row's TextViews
				// are overwritten.
				convertView=View.inflate(_context,R.layout.listview_message, null);
			}
			Map<String,Object> map=messageList.get(position);
			//设置日期
			TextView tv1=(TextView)convertView.findViewById(R.id.textView1);
			// createdate is parsed as a long and formatted by Utils.transferLongToDate with the
			// pattern "yyyy-MM-dd HH:mm:ss". A non-numeric value throws NumberFormatException.
			String createtime=Utils.transferLongToDate("yyyy-MM-dd HH:mm:ss", Long.parseLong(map.get("createdate").toString()));
			tv1.setText(createtime);				
			//设置内容
			TextView tv2=(TextView)convertView.findViewById(R.id.textView2);
			tv2.setText(map.get("Content").toString());				
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
				});
			return convertView;
		}
	}
}
