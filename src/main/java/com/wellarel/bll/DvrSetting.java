/*
 * Keeps device settings in process-wide static ints that Init reloads from LocalConfig. Each key's
 * stored text is parsed as an int, and an empty value falls back to a per-key default. Until Init
 * runs, the field initializers apply, and several differ from those defaults: VideoGs starts at 0
 * but defaults to 2 in Init.
 */
package com.wellarel.bll;

import com.wellarel.core.db.LocalConfig;

public class DvrSetting 
{
	public static int CaptureMode = 1;  //拍摄模式
	public static int MoveCatch=0;   //运动捕捉
	public static int RecordAudio=1;  //录音
	public static int DataLabel =0;   //录制日期标签
	public static int AutoSyncDate= 0;  // 自动同步时间
	public static int VideoTimeSize= 0; //视频时长
	public static int VideoSize=0;     //视频分辨率
	public static int VideoGs=0;       //视频格式
	public static int AUTO_REC = 1;
	public static int ParkingMonitoring = 0;
	
	public DvrSetting()
	{
	
	}
	
	public static void Init()
	{
		LocalConfig Config = new LocalConfig();
		
		String locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2006)");
		// Text that is not an integer makes parseInt throw NumberFormatException, which leaves
		// Init early and keeps the fields after it at their previous values.
		if(locaLabelString.length() ==0)
			locaLabelString = "0";
		MoveCatch =Integer.parseInt(locaLabelString);
		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2022)");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		// ParkingMonitoring starts at 0 as a field but defaults to 1 here, so its value differs
		// before and after Init when nothing is stored.
		ParkingMonitoring =Integer.parseInt(locaLabelString);
		
		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2007)");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		RecordAudio = Integer.parseInt(locaLabelString);

		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2008)");
		if(locaLabelString.length() ==0)
			locaLabelString = "0";
		DataLabel = Integer.parseInt(locaLabelString);
		
		
		locaLabelString = Config.GetConfigByKey("auto_setting_date");
		if(locaLabelString.length() ==0)
			locaLabelString = "0";
		AutoSyncDate = Integer.parseInt(locaLabelString);
		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2003)");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		VideoTimeSize = Integer.parseInt(locaLabelString);	
		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2002)");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		VideoSize = Integer.parseInt(locaLabelString);	
		
		locaLabelString = Config.GetConfigByKey("DVR_SETTING_CMD(2011)");
		if(locaLabelString.length() ==0)
			locaLabelString = "2";
		VideoGs = Integer.parseInt(locaLabelString);	
		
		
		locaLabelString =  Config.GetConfigByKey("DVR_SETTING_AUTO_REC");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		AUTO_REC = Integer.parseInt(locaLabelString);
		
		locaLabelString =  Config.GetConfigByKey("DVR_SETTING_ONE_OR_TWO");
		if(locaLabelString.length() ==0)
			locaLabelString = "1";
		CaptureMode = Integer.parseInt(locaLabelString); 
	}
	
	
}
