/*
 * Static state shared across the app: the SQLite database that AppConfig and every db class use
 * directly, a server address, the current user and a persistent cookie store. GetCookies copies
 * the persistent cookies into a new BasicCookieStore, AutoLogin replays cached credentials through
 * User.Login, and ParXML turns an XML string into a DOM Document.
 */
package com.wellarel.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellarel.bll.User;
import com.wellarel.entity.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Global {
	public static SQLiteDatabase DB  ;	
 
	public static  String  ServerAddr="http://192.168.1.100/wellarel/";
	
	public static UserInfo global_UserInfo=null;
	public static PersistentCookieStore  myCookieStore = null; 
/**
 * Returns null when no persistent store is set. Otherwise it returns a fresh store holding the
 * same cookies, so adding to it leaves myCookieStore unchanged.
 */
public static BasicCookieStore GetCookies()
{
	BasicCookieStore bcs=null;
	if(myCookieStore==null)
		return null;
	else
	{
		bcs=new BasicCookieStore();
		List<Cookie> list= myCookieStore.getCookies();
		for(int i=0;i<list.size();i++)
		{
			Cookie cookie=list.get(i);
			bcs.addCookie(cookie);
		}
		
	}
	return bcs;
}
	public static void ShowPrintMsg(String msg)
	{
		Log.d("ShowPrintMsg", msg);
	}
	/**
	 * Credentials come from the cached UserInfo row. If none is stored, no request is sent and
	 * ahandler gets no callback.
	 */
	public static void AutoLogin(Context context, UserInfo userInfo, AsyncHttpResponseHandler ahandler)
	{
		//从缓存中读取登录账号、密码，自动登录
		com.wellarel.core.db.UserInfo dal		=new com.wellarel.core.db.UserInfo();
		com.wellarel.entity.UserInfo user_info = dal.GetUserInfo();
		if (user_info != null) {
			User bllUser = new User();
			bllUser.Login(context, user_info.phone, user_info.password, ahandler);
		}
		
	}
	/**
	 * Returns null if the builder cannot be made or parsing fails. An unknown encoding name raises
	 * an IOException and also yields null.
	 */
	public static Document ParXML(String xml,String encoding)
	{

		Document doc=null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE及外部实体
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db;
	    try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return doc;
		} 
	   try{
			InputStream s = new ByteArrayInputStream(xml.getBytes(encoding));
			doc=db.parse(s);
	   }catch (SAXException e) {
		e.printStackTrace();
	   }catch (IOException e) {
		e.printStackTrace();
	   }
		return doc;
	}
	
}
