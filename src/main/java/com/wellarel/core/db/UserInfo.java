/*
 * Persists a single cached user record in the UserInfo table. Save deletes every row before
 * inserting the given user, so the table holds at most one row. Both GetUserInfo overloads map
 * columns 0 to 22 into an entity: one filters by phone and the other takes the first row. logoff
 * empties the table. Global.AutoLogin reads the stored phone and password through the no-argument
 * GetUserInfo.
 */
package com.wellarel.core.db;

import android.database.Cursor;

import com.wellarel.core.Global;

public class UserInfo {

	public void Save(com.wellarel.entity.UserInfo userinfo)
	{
		try
		{
			// Clearing first keeps only the latest user. If the insert then fails, the table is
			// left empty, because the two statements are not in one transaction.
			String sql="delete from [UserInfo];";
			Global.DB.execSQL(sql);
			
			sql="insert into [UserInfo]("
					+"[user_id],[phone],[password],[email],[sex],[city],[lang],[reg_date],[nickname],[job],[realname],[company],[hometown],[car]," +
					"[intro],[birthday],[profile],[dvr],[last_login],[login_count],[reg_from],[os]" +
					",[image_path])"
					+" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
					+");";
				
			// Argument order must match the column list above, with 23 values for 23 placeholders,
			// and a null field is stored as NULL.
			Global.DB.execSQL(sql, new Object[] {
					userinfo.user_id, userinfo.phone, userinfo.password, userinfo.email,
					userinfo.sex, userinfo.city, userinfo.lang, userinfo.reg_date,
					userinfo.nickname, userinfo.job, userinfo.realname, userinfo.company,
					userinfo.hometown, userinfo.car, userinfo.intro, userinfo.birthday,
					userinfo.profile, userinfo.dvr, userinfo.last_login, userinfo.login_count,
					userinfo.reg_from, userinfo.os, userinfo.image_path });			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * UserName is matched against the phone column. The method returns null when no row matches or
	 * the query fails.
	 */
	public com.wellarel.entity.UserInfo GetUserInfo(String UserName)
	{
		com.wellarel.entity.UserInfo userinfo=null;
		try
		{
			String sql = "select * from [UserInfo] where  [phone]=?;";
			Cursor c = Global.DB.rawQuery(sql, new String[] { String.valueOf(UserName) });			
			if (c.moveToFirst())
			{
				userinfo=new com.wellarel.entity.UserInfo();
				 // Indexes follow the CREATE order in AppConfig.CreateUserInfo, which select *
				 // returns: 0 is user_id through 22, which is image_path.
				 userinfo.user_id=c.getString(0);           
				 userinfo.phone=c.getString(1);            
				 userinfo.password=c.getString(2);        
				 userinfo.email=c.getString(3);           
				 userinfo.sex=c.getString(4);              
				 userinfo.city=c.getString(5);            
				 userinfo.lang=c.getString(6);             
				 userinfo.reg_date=c.getString(7);        
				 userinfo.nickname=c.getString(8);        
				 userinfo.job=c.getString(9);              
				 userinfo.realname=c.getString(10);      
				 userinfo.company=c.getString(11);        
				 userinfo.hometown=c.getString(12);      
				 userinfo.car=c.getString(13);            
				 userinfo.intro=c.getString(14);       
				 userinfo.birthday=c.getString(15);      
				 userinfo.profile=c.getString(16);      
				 userinfo.dvr=c.getString(17);      
				 userinfo.last_login=c.getString(18);        
				 userinfo.login_count=c.getString(19);    
				 userinfo.reg_from=c.getString(20);      
				 userinfo.os=c.getString(21);          
				 userinfo.image_path=c.getString(22);     			
				// The method returns from inside the try, so the null at the end covers both no
				// match and errors.
				return userinfo;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return userinfo;
		
	}
	
	/**
	 * Returns the first row, which Save keeps as the only one, or null when the table is empty.
	 */
	public com.wellarel.entity.UserInfo GetUserInfo()
	{
		com.wellarel.entity.UserInfo userinfo=null;
		try
		{
			String sql = "select * from [UserInfo];";
			Cursor c = Global.DB.rawQuery(sql, null);			
			if (c.moveToFirst())
			{
				userinfo=new com.wellarel.entity.UserInfo();
				 userinfo.user_id=c.getString(0);           
				 userinfo.phone=c.getString(1);            
				 userinfo.password=c.getString(2);        
				 userinfo.email=c.getString(3);           
				 userinfo.sex=c.getString(4);              
				 userinfo.city=c.getString(5);            
				 userinfo.lang=c.getString(6);             
				 userinfo.reg_date=c.getString(7);        
				 userinfo.nickname=c.getString(8);        
				 userinfo.job=c.getString(9);              
				 userinfo.realname=c.getString(10);      
				 userinfo.company=c.getString(11);        
				 userinfo.hometown=c.getString(12);      
				 userinfo.car=c.getString(13);            
				 userinfo.intro=c.getString(14);       
				 userinfo.birthday=c.getString(15);      
				 userinfo.profile=c.getString(16);      
				 userinfo.dvr=c.getString(17);      
				 userinfo.last_login=c.getString(18);        
				 userinfo.login_count=c.getString(19);    
				 userinfo.reg_from=c.getString(20);      
				 userinfo.os=c.getString(21);          
				 userinfo.image_path=c.getString(22);     			
				return userinfo;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return userinfo;
		
	}
	
	/**
	 * Clears the whole table and returns true, or returns false if the delete throws.
	 */
	public boolean logoff(String UserName)
	{
		boolean result=false;
		try
		{
			String sql="delete from [UserInfo]; ";
			Global.DB.execSQL(sql);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}
}
