/*
 * Sends a mode change to the connected device and reports the outcome to the caller's Handler.
 */
package com.wellarel.bll;

import android.os.Handler;

import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Mode {
	
	public Mode()
	{
	}
	
	public void ChangeMode(final int type,final Handler callbackHandler)
	{
		 // type goes into the URL as par, and the request uses the shared client from HttpUtils
		 // rather than a new one.
		 final String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3001&par="+type;
		 final android.os.Message message = new android.os.Message();
		 // what becomes 1 only when a 200 reply parses and its Status reads 0; a non-200 status, a
		 // parse error, a missing element or onFailure all deliver 0.
		 message.what = 0;
		 HttpUtils.getAsyncHttpClient().get(urlString,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				 if(statusCode == 200){
					 try{
						String results = new String(responseBody);
						Util.showPrintMsg("onSuccess ChangeMode:"+results);
						Document document = DocumentHelper.parseText(results); 
						Element rootElement = document.getRootElement();
						Element element = rootElement.element("Status");
						String status = element.getText().trim();
						if(status.equals("0")){
							message.what = 1;
						}										
					}catch(Exception e)
					{
					}
				}	
				callbackHandler.sendMessage(message);	
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				callbackHandler.sendMessage(message);
				Util.showPrintMsg("onFailure ChangeMode:");
			}
		});
	}
}
