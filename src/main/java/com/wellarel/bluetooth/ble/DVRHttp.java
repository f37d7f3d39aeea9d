/*
 * Sends an asynchronous HTTP GET and streams the XML response through a pull parser. The text of
 * every Status element goes to success and every FPATH element goes to fileDeal, each tagged with
 * the caller's request code. endDocument follows a complete parse; parse errors go to parserError
 * and HTTP failures go to fail. A second helper parses a whole body with dom4j and returns one
 * named child of the root.
 */
package com.wellarel.bluetooth.ble;

import android.content.Context;
import android.util.Xml;

import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class DVRHttp {
	
	public static void connect(final Context context, final String url,
			final int requestCode, final DvrConnectCallback callback) {
		// While OperateService's cancel flag is set, no request is sent and no callback fires.
		if(OperateService.isCancelRequest){
			Util.showPrintMsg("取消请求了");
			return;
		}
		HttpUtils.getAsyncHttpClient().get(context, url,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String responseS = new String(responseBody);
						Util.showPrintMsg("onSuccess:" + responseS
								+ "requestCode:" + requestCode);
						ByteArrayInputStream in = new ByteArrayInputStream(
								responseBody);
						XmlPullParser xmlPullParser = Xml.newPullParser();
						try {
							xmlPullParser.setInput(in, "UTF-8");
							int eventType = xmlPullParser.getEventType();
							// nextText moves the parser past the element's end tag, so the loop
							// continues from there, and every matching element fires its own
							// callback.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_TAG:
									if (xmlPullParser.getName()
											.equalsIgnoreCase("Status")) {
										callback.success(requestCode,xmlPullParser.nextText());
									} else if (xmlPullParser.getName()
											.equalsIgnoreCase("FPATH")) {
										callback.fileDeal(requestCode,xmlPullParser.nextText());
									}
									break;
								default:
									break;
								}
								eventType = xmlPullParser.next();
							}
							// Reached only when the whole document parsed; after an exception,
							// parserError is called instead and endDocument is not.
							callback.endDocument(requestCode);
							in.close();
						} catch (Exception e) {
							Util.showPrintMsg("e:" + e.toString());
							callback.parserError(requestCode, e);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The callback gets an empty string when the failure carries no body.
						String result = "";
						if (null != responseBody) {
							result = new String(responseBody);
							Util.showPrintMsg("onFailure:" + result
									+ "requestCode:" + requestCode);
						}
						callback.fail(requestCode, statusCode, error, result);
					}

				});
	}
	/**
	 * Returns the first child of the root element named key, or null when it is absent or when
	 * parsing throws.
	 */
	public static Element PraseXML(byte[] responseBody,String key){
		Element element = null;
		try {
		        String result = new String(responseBody);
		        SAXReader reader = new SAXReader();
		        // external entities are never resolved
		        reader.setEntityResolver(new EntityResolver() {
		        	@Override
		        	public InputSource resolveEntity(String publicId, String systemId) {
		        		return new InputSource(new StringReader(""));
		        	}
		        });
		        Document document = reader.read(new StringReader(result));
		        element = document.getRootElement().element(key);
		} catch (Exception e) {
		}
		       return element;
    }
	/**
	 * Each method receives the request code passed to connect as method, so one callback can serve
	 * several requests.
	 */
	public interface DvrConnectCallback {
		/**
		 * 请求成功
		 * @param method 回调的url的请求码
		 * @param status 返回状态码
		 * */
		void success(int method, String status);

		/***
		 * 请求失败
		 * @param method 回调的url的请求码
		 * @param statusCode 返回状态码
		 * @param err 返回错误码
		 * @param result 返回内容
		 */
		void fail(int method, int statusCode, Throwable err, String result);

		/**文件结束标志*/
		void endDocument(int method);
		
		/**
		 * 解析出来的文件目录
		 * @param method 回调的url的请求码
		 * @param dir 文件夹名称
		 * */
		void fileDeal(int method, String dir);
		
		/**
		 * 解析失败
		 * @param method 回调的url的请求码
		 * @param e 错误集
		 * */
		void parserError(int method, Exception e);
	}
}
