/*
 * Writes Wi-Fi entries to the WifiConfig table. save appends a row stamped by SQLite datetime(),
 * and clean deletes all rows.
 */
package com.wellarel.core.db;

import com.wellarel.core.Global;

/**
 * 
 * Wifi配置信息
 *
 */

public class WifiConfig {
	 
	/**
	 *  保存配置信息
	 */
	public void save(String p_ssid,String p_password,String p_wificiphertype,String p_type){
		
		try {
			// No existing row is replaced, so saving the same SSID twice leaves two rows.
			String sql ="insert into [WifiConfig]([SSID],[PASSWORD],[WifiCipherType],[time],[type])values(?,?,?,datetime(),?);";
			Global.DB.execSQL(sql, new Object[] { p_ssid, p_password, p_wificiphertype, p_type });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
	}

	public void update(){
		
	}

	public void clean(){
		try {
			String sql= "delete from [WifiConfig];";
			Global.DB.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
