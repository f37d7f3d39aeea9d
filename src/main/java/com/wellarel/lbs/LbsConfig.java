/*
 * Endpoint URLs for the track service. Each one appends an action parameter to the shared road.php
 * base built from AppConfig.serverString.
 */
package com.wellarel.lbs;

import com.wellarel.core.AppConfig;

// 相关声明
public class LbsConfig {
	public static String HOST = AppConfig.serverString + "app/php/community/road.php?language=zh_cn";
	public static String UPDATE_TRAJECTORY = HOST+"&action=postTrack";//更新轨迹的接口
	public static String MY_TRAJECTORY_LIST =  HOST+"&action=getMyTrack";//我的轨迹列表的接口
	public static String FRIEND_TRAJECTORY_LIST = HOST+"&action=getAroundTrack";//朋友圈轨迹列表的接口
}
