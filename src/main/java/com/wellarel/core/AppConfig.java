/*
 * Holds static app settings (web addresses and storage paths) and builds the SQLite schema on
 * Global.DB. InitTables first checks the stored UserInfo definition and drops that table if it
 * differs, then creates the UserInfo, TMessage and LocalConfig tables when they are absent.
 * Global.DB must be open before InitTables runs, because the schema check uses it without a null
 * test.
 */
package com.wellarel.core;

import android.database.Cursor;
import android.util.Log;

public class AppConfig {
	public static String shopUrlString="https://shop.example/";
	public static String localHomeUrlString   =  "file:///android_asset/index.html";
	public static String serverString  = "http://203.0.113.10/";
	
	/**
	 * These paths start empty, and this file never assigns them.
	 */
	public static String appDefaultPath = "";  //默认文件主目录
	public static String appImagePath   = "";  //用户图片路径
	public static String appCachePath	= "";  //网络获取缓存目录
	public static String appCarmeraImagePath = ""; //摄像头拍照图下载到手机上的目录
	public static String appCarmeraVideoPath  = "";
	
	
	
	
	public static void InitTables()
	{
		
		UpdateSqlLite();
		CreateUserInfo();
		CreateTMessage();
		CreateConfig();
	}
	
	static void UpdateSqlLite()
	{
		//如果表结构不对，则删除表
		String sql="select sql from sqlite_master where tbl_name = 'UserInfo';";
		Cursor c = Global.DB.rawQuery(sql, null);
		if(c.getCount()>0)
		{
			if (c.moveToFirst()) 
			{
				// Spaces and CRLF pairs are stripped, so only names, types and column order are
				// compared. SQLite stores the statement without the if not exists clause or the
				// trailing semicolon, which is why the literal lacks them. When no row matches, as
				// on a first install, the check is skipped.
				String s=c.getString(0).replace(" ", "").replace("\r\n", "");
				if(!s.equals("CREATETABLE[UserInfo]([user_id][nvarchar(50)],[phone][nvarchar(20)],[password][nvarchar(100)],[email][nvarchar(100)],[sex][nvarchar(1)],[city][nvarchar(100)],[lang][nvarchar(20)],[reg_date][nvarchar(20)],[nickname][nvarchar(100)],[job][nvarchar(20)],[realname][nvarchar(20)],[company][nvarchar(50)],[hometown][nvarchar(50)],[car][nvarchar(50)],[intro][nvarchar(500)],[birthday][nvarchar(50)],[profile][nvarchar(50)],[dvr][nvarchar(50)],[last_login][nvarchar(50)],[login_count][nvarchar(50)],[reg_from][nvarchar(50)],[os][nvarchar(50)],[image_path][nvarchar(50)])"))
				{
					// Any mismatch drops the table along with its saved user row, and
					// CreateUserInfo then recreates it empty in the new shape.
					sql="DROP TABLE [UserInfo];";
					Global.DB.execSQL(sql);
				}
			}
		}
		
	}
	
	static void CreateUserInfo()
	{
		
		
		// Column order must agree with the indexes 0 to 22 read in db.UserInfo and with the
		// literal in UpdateSqlLite.
		String sql="CREATE TABLE if not exists [UserInfo]("+
    		"[user_id] [nvarchar(50)],[phone] [nvarchar(20)],[password] [nvarchar(100)],[email] [nvarchar(100)],[sex] [nvarchar(1)],[city] [nvarchar(100)],[lang] [nvarchar(20)],[reg_date] [nvarchar(20)],[nickname] [nvarchar(100)],[job] [nvarchar(20)],[realname]  [nvarchar(20)],[company]  [nvarchar(50)],[hometown]  [nvarchar(50)],[car]  [nvarchar(50)],[intro]  [nvarchar(500)],[birthday]  [nvarchar(50)],[profile]  [nvarchar(50)],[dvr]  [nvarchar(50)],[last_login]  [nvarchar(50)],[login_count]  [nvarchar(50)],[reg_from]  [nvarchar(50)],[os]  [nvarchar(50)],[image_path]  [nvarchar(50)]);";
		// Creation is skipped when no database is open, and errors are only logged, so startup
		// goes on.
		if (Global.DB != null) {
			try {
				Global.DB.execSQL(sql);
			} catch (Exception e) {
				Log.println(0, "create userinfo table", e.getMessage());
				e.printStackTrace();
			}
		}
		
	}
	//---- TMessage -------
	static void CreateTMessage() {
		
		// createdate is what db.TMessage.GetMessages sorts by, newest first.
		String sql = "CREATE TABLE if not exists [TMessage] ("
				+ "[UserID] [nvarchar(50)], "
				+ "[MsgID] [nvarchar(100)], "
				+ "[Content] [nvarchar(2000)], "
				+ "[title] [nvarchar(200)], "
				+ "[createdate] long,"
				+ "state int,"
				+ "type int);";
		if (Global.DB != null) {
			try {
				Global.DB.execSQL(sql);
			} catch (Exception e) {
				Log.println(0, "create TMessage table", e.getMessage());
				e.printStackTrace();
			}
		}

	}
	
	//---- LocalConfig -------
	static void CreateConfig() {
		// Keys have no unique constraint, so db.LocalConfig.Save deletes before inserting to keep
		// one row per key.
		String sql = "create table if not exists [LocalConfig] ([strKey] [nvarchar(100)],"
				+ "  [strValue] [nvarchar(200)],"
				+ "[createdate] long)";
		if (Global.DB != null) {
			try {
				Global.DB.execSQL(sql);
			} catch (Exception e) {
				Log.println(0, "create LocalConfig table", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	// wifi配置信息
	static void CreateWifiConfig() {
		String sql = "create table if not exists [WifiConfig] ([SSID] [nvarchar(100)],"
				+ "[PASSWORD] [nvarchar(100)],"
                + "[WifiCipherType] [nvarchar(100)],"
				+ "[time] [nvarchar(100)],"
				+ "[type] [nvarchar(100)]"
				+ ");";
		if (Global.DB != null) {
			try {
				Global.DB.execSQL(sql);
			} catch (Exception e) {
				Log.println(0, "create WifiConfig table", e.getMessage());
				e.printStackTrace();
			}
		}

	}
	
	
	
}
