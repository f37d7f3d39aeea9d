/*
 * Stores notification messages in the TMessage table. Save looks up the message ID with
 * GetTMessageEntity, then inserts or updates. UpdateState, Del and DelAll change rows by ID or all
 * at once, and GetMessages reads rows into maps, newest first. Every method logs and swallows its
 * exceptions.
 */
package com.wellarel.core.db;

import android.database.Cursor;
import android.util.Log;

import com.wellarel.core.Global;
import com.wellarel.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMessage {
	public void Save(
			String  UserId ,       
			String  MsgId ,        
			String  title ,			
			String  Content,		
			long datetime,
			int state,
		    int type)        
	       
	{
		try
		{
			// A null cursor means the lookup failed, and Save then tries an insert.
			Cursor cursor = GetTMessageEntity(MsgId);
			String sqlString = "";
			if (cursor == null || cursor.getCount() == 0) {

				// Content and title are inlined after Utils.sqliteEscape, while only UserID and
				// MsgID use placeholders.
				sqlString = "insert into TMessage "
						+ "([UserID] , [MsgID] , [Content] , [title] , [createdate],[state],[type] ) values("
						+ "?,"
						+ "?,'"
						+ Utils.sqliteEscape(Content) + "','" 
						+ Utils.sqliteEscape(title) + "'," 
						+ datetime + ","
						+state+","
						+type+")";
			} else {

				// An existing row keeps its MsgID, and every other column is overwritten.
				sqlString = "update TMessage set " 
						+ "UserID=?,"
						+ "Content='"+ Utils.sqliteEscape(Content)+"',"
						+ "title='"+ Utils.sqliteEscape(title) +"',"
						+ "state="+ state +"," 
						+ "type="+ type +","
						+ "createdate="+ datetime 
						+ " where MsgID=?";
			}
			
			// 两种语句的参数顺序均为 UserID、MsgID
			Global.DB.execSQL(sqlString, new Object[] { UserId, MsgId });
		}
		catch(Exception e)
		{

			Log.d("TMessage.Save", e.getMessage());
					
		}
	}
	public void UpdateState(String msgId,int state)
	{
		try
		{	
			String sqlString="update TMessage set state="+state+" where msgid=?";			
			Global.DB.execSQL(sqlString, new Object[] { msgId });
		}
		catch(Exception e)
		{

			Log.d("TMessage.UpdateState", e.getMessage());	
					
		}
	}
	
	public List<Map<String,Object>> GetMessages(int state)
	{
		List<Map<String,Object>> list =new ArrayList<Map<String,Object>>();
		try
		{		
			String sqlString="select * from TMessage ";			
			// Passing -1 returns every message; any other value returns only rows with that state.
			if(state!=-1)
				sqlString+=" where state="+state+" ";
			
			sqlString+="order by createdate desc";
			
			Cursor cursor  = Global.DB.rawQuery(sqlString,null);
			
			// Columns are read by position, matching the CREATE order in AppConfig: 0 is UserID
			// through 6, which is type.
			while (cursor.moveToNext()){
				Map<String, Object> map=new HashMap<String, Object>();
				
					map.put("UserID",cursor.getString(0));
					map.put("MsgID",cursor.getString(1));
					map.put("Content",cursor.getString(2));
					map.put("title",cursor.getString(3));
					map.put("createdate",cursor.getLong(4));
					map.put("state",cursor.getInt(5));
					map.put("type",cursor.getInt(6));
					
					list.add(map);	
				
		}	
	}
		catch(Exception e)
		{
			Log.d("TMessage.GetMessages", e.getMessage());
			
		}
		
		
		// On a query error, the rows gathered so far, possibly none, are still returned.
		return list;
	}
	//删除一个通知
	public void Del(String msgId)
	{
		try
		{	
			String sqlString="delete from TMessage where msgid=?";			
			Global.DB.execSQL(sqlString, new Object[] { msgId });
		}
		catch(Exception e)
		{

			Log.d("TMessage.Del", e.getMessage());	
					
		}
	}
	
	public void DelAll()
	{
		try
		{	
			String sqlString="delete from TMessage";
			
			Global.DB.execSQL(sqlString);
		}
		catch(Exception e)
		{

			Log.d("TMessage.Del", e.getMessage());	
					
		}
	}
	/**
	 * Returns an open cursor with at most one row, or null if the query throws.
	 */
	public Cursor GetTMessageEntity(String MsgId)
	{
		Cursor cursor=null;
		try
		{
			String sql = "select * from [TMessage] where  MsgID=? limit 1;";
			 cursor = Global.DB.rawQuery(sql, new String[] { String.valueOf(MsgId) });			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TMessage.GetTMessageEntity", e.getMessage());
			
		}
		
		return cursor;
	} 
	
}
