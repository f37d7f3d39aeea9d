/*
 * Holds the server address and the upload URL joined from it once, when the class loads.
 */
package com.wellarel.utils;

public class NetsConstant {
	public static String HostName = "http://203.0.113.11";// 服务器地址

	public static String UPDATE_MOVIE = HostName
			+ "/daza_app/php/ShortVideo/ShortVideo.php?language=zh_cn&action=upload";// 上传短片
	
}
