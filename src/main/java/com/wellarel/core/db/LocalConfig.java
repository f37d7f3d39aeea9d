/*
 * A key-value store in the LocalConfig table. Save replaces any row for a key, GetConfigByKey
 * reads one value back, and DeleteAll clears the table. Failures are logged and swallowed.
 */
package com.wellarel.core.db;

import android.database.Cursor;
import android.util.Log;

import com.wellarel.core.Global;

public class LocalConfig {
	public void Save(
			String  strKey,        
			String  strValue,      
			Long cdate 
			
        )
	{
		try
		{
			
			// Deleting first keeps at most one row per key, since the table has no unique
			// constraint.
			String sql="delete from [LocalConfig] where strKey=?";
			Global.DB.execSQL(sql, new Object[] { strKey });
			
			String sqlString = "insert into LocalConfig "
					+ "([strKey] , [strValue] , [createdate] ) values("
					+ "?,"
					+ "?,"
					+ cdate + ")"; 
					
			Global.DB.execSQL(sqlString, new Object[] { strKey, strValue });
		}
		catch(Exception e)
		{

			Log.d("LocalConfig.Save", e.getMessage());
					
		}
	}
	public void DeleteAll()
	{
		try
		{
			
			String sql="delete from [LocalConfig]";
			Global.DB.execSQL(sql);
		}
		catch(Exception e)
		{

			Log.d("LocalConfig.Save", e.getMessage());
					
		}
	}
	public String GetConfigByKey(String strKey)
	{
		// A missing key and a failed query both return the empty string.
		String result="";
		try
		{
			String sqlString = "select strValue from LocalConfig where strKey=? ";
			Cursor cursor  = Global.DB.rawQuery(sqlString, new String[] { String.valueOf(strKey) });
			
			if (cursor.getCount()==0){
				
				result="";
			}
			else
			{
				cursor.moveToFirst();
				result=cursor.getString(0);
			}
			
 
		}
		catch(Exception e)
		{

			Log.d("LocalConfig.Save", e.getMessage());
					
		}
		return result;
	}
	
}
