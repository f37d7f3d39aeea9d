/*
 * Runs a device firmware upgrade as a chain of asynchronous HTTP calls, and separately sends an
 * audio command. UpgradeDvr reads the version from the device at VLCApplication.LastConnectIP.
 * CheckServerVersion compares it with the newest version on the AppConfig server, and Show asks
 * the user. DownLoadingDVRFile saves the package to the cache directory, UpLoadGradeFile posts it
 * to the device, and Upgrade sends the last command. Each step starts only from the previous
 * step's success callback, and any failure ends the chain with a toast. All steps share the one
 * MyDialog2 progress dialog: each hides it and shows its own message.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tordevia.vlc.VLCApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "HandlerLeak" }) public class Dvr {
	
	/**
	 * 获取汽车记录仪当前版本，升级版本
	 * @param context
	 */
	public void UpgradeDvr(final Context context)
	{
		MyDialog2.Show(context.getResources().getString(R.string.is_checking_dvr_version),
				context,false);
		AsyncHttpClient client = new AsyncHttpClient();
		// Command 3012 asks the device for its version; the reply is XML whose root has a child
		// element named String holding the version text.
		client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3012",new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				// A non-200 status here ends the chain the same way as a parse error or onFailure.
				if (statusCode == 200) {
					try {
						String results = new String(responseBody);						
						Document document = DocumentHelper.parseText(results);
						Element rootElement = document.getRootElement();
						Element element = rootElement.element("String");
						// The text is trimmed so surrounding whitespace does not break the exact
						// comparison in CheckServerVersion; a missing String element leaves
						// element null, and the exception lands in the catch.
						String v = element.getText().trim();
						CheckServerVersion(v,context);
					} catch (Exception e) {
						MyDialog2.Hide();
						Toast.makeText(context, R.string.check_dvr_version_fail,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					MyDialog2.Hide();
					Toast.makeText(context, R.string.check_dvr_version_fail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(context, R.string.check_dvr_version_fail,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 获取服务器最新版本，并提示升级
	 * @param dvrVersion
	 * @param context
	 */
	void CheckServerVersion(final String dvrVersion,final Context context)
	{
		// The device-check message is hidden before the server-check one is shown, since both use
		// the same dialog.
		MyDialog2.Hide();
		MyDialog2.Show(context.getResources().getString(R.string.checking_dvr_version),
				context,false);
		AsyncHttpClient client = new AsyncHttpClient();
		// The reply is JSON shaped like {message:{newestVersion, filename}}; filename is later
		// used as the full download URL.
		client.get(AppConfig.serverString + "mobile_app/php/bin/checkUpgrade.php",new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				if (statusCode == 200) {
					try {
						String results = new String(responseBody);
						JSONObject jObj = new JSONObject(results);
						JSONObject jObject = jObj.getJSONObject("message");
						String sVersion = 	jObject.getString("newestVersion");	
						// Only an exact match counts as current, so any difference leads to the
						// prompt: device 1.0.3 against server 1.0.4 prompts, and so does 1.0.5
						// against 1.0.4.
						if(dvrVersion.equals(sVersion))
						{						
							Toast.makeText(context, R.string.dvr_version_newest,Toast.LENGTH_SHORT).show();
							MyDialog2.Hide();
							return;
						}										
						
						// Show hides the progress dialog, so the chain now waits on the user.
						Show(context,jObject.getString("filename"));
						return;
					} catch (Exception e) {
					}
				}
				// Reached for a non-200 status and for any JSON exception, since the empty catch
				// above falls through to here.
				MyDialog2.Hide();
				Toast.makeText(context, R.string.check_server_version_fail,Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(context, R.string.check_server_version_fail,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// Builds the prompt from view_dialog; OK continues to the download with the server's URL,
	// while Cancel ends the chain without a toast.
	void Show(final Context context,final String filePath)
	{
		MyDialog2.Hide();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View view = inflater.inflate(R.layout.view_dialog,null);
		final Dialog dialog = new Dialog(context,R.style.dialog);
		TextView  textview2 = (TextView)view.findViewById(R.id.textView2);
		textview2.setText(context.getResources().getString(R.string.has_new_version));
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prompt is hidden first so that the progress dialog is the only one in front
				// during the download.
				dialog.hide();
				DownLoadingDVRFile(filePath,context);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	void DownLoadingDVRFile(final String filePath,final  Context context)
	{
		MyDialog2.Hide();
		MyDialog2.Show(context.getResources().getString(R.string.downloading_file), context,false);		
		// Handler() binds to the calling thread's Looper; this method is reached from the prompt's
		// click listener on the UI thread, and the request starts after 10 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(filePath,new AsyncHttpResponseHandler() {
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						// Progress is shown as a whole percent: 512 of 2048 bytes gives 0.25,
						// displayed as 25 followed by "%)".
						float proc = (bytesWritten/(float)totalSize);
						int p = (int) (proc*100);
						MyDialog2.updateMessage(context.getResources().getString(R.string.downloading_progress)+p+"%)");
						super.onProgress(bytesWritten, totalSize);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						if (statusCode == 200) {
							String savePath = context.getCacheDir().getPath();
							String arr[] = filePath.split("\\/");
							String filename = arr[arr.length-1];
							savePath = savePath+"/"+filename;
							Global.ShowPrintMsg(savePath);
							File file = new File(savePath);
							if (file.exists()) {
								file.delete();
							}
							try {
								 // The whole body is already in memory as responseBody, so it is
								 // written in one call.
								 FileOutputStream outStream = new FileOutputStream(savePath);
								 outStream.write(responseBody);
							     outStream.flush();
							     outStream.close();
							     MyDialog2.Hide();
							     MyDialog2.Show(context.getResources().getString(R.string.connecting_dvr), context,false);
							     // Only a fully written file goes on to the upload; a write
							     // exception falls through to the download failure toast.
							     UpLoadGradeFile(savePath,context);
							     return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						MyDialog2.Hide();
						Toast.makeText(context, R.string.download_update_file_fail,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						MyDialog2.Hide();
						Toast.makeText(context, R.string.download_update_file_fail,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, 10);
	}
	
	/**
	 * 上传升级包
	 * @param filePath
	 * @param context
	 */
	void UpLoadGradeFile(final String filePath,final Context context)
	{
		// The file is posted as multipart field fileupload1 with command 3027, par 1, and the
		// device answers with XML whose Status is 0 on success.
		MyDialog2.Hide();		
		MyDialog2.Show(context.getResources().getString(R.string.updating_dvr), context,false);
		File file  = new File(filePath);		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		try {
			// params.put declares FileNotFoundException, so a saved file that cannot be opened
			// reaches the outer catch, and nothing is sent.
			params.put("fileupload1",file);
			client.post("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3027&par=1", params, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) 
				{
					if (statusCode == 200) {				
						String results = new String(responseBody);
						try
						{
							Global.ShowPrintMsg(results);							
							Document document = DocumentHelper.parseText(results); 
							Element rootElement = document.getRootElement(); 
							Element element = rootElement.element("Status"); 
							// Only Status 0 goes on; any other value, a missing element or a parse
							// error falls through to the failure toast.
							if (element.getText().trim().equals("0")) {
								Upgrade(context);
								return;
							}
						}catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
					MyDialog2.Hide();
					Toast.makeText(context,R.string.update_dvr_file_fail,Toast.LENGTH_SHORT).show();
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,	Throwable error) 
				{
					MyDialog2.Hide();
					Toast.makeText(context, R.string.update_dvr_file_fail,Toast.LENGTH_SHORT).show();

				}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
			MyDialog2.Hide();
			Toast.makeText(context, R.string.update_dvr_file_fail,Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * 升级
	 * @param context
	 */
	void Upgrade(final Context context)
	{
		// Command 3029 with par 0 is sent only after the upload succeeds; success is again Status
		// 0 in the XML reply.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3029&par=0",new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String results = new String(responseBody);
					Global.ShowPrintMsg(results);
					// The dialog is hidden before parsing, and the failure path hides it again, so
					// it is closed on every outcome of this callback.
					MyDialog2.Hide();
					try
					{
						Document document = DocumentHelper.parseText(results); 
						Element rootElement = document.getRootElement(); 
						Element element = rootElement.element("Status"); 
						if (element.getText().trim().equals("0")) {
							Toast.makeText(context, R.string.update_dvr_file_success,Toast.LENGTH_SHORT).show();
							return;
						}
					}catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				MyDialog2.Hide();
				Toast.makeText(context, R.string.update_dvr_file_fail,Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) 
			{
				MyDialog2.Hide();
				Toast.makeText(context, R.string.update_dvr_file_fail,Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * 调节录音
	 */
	public void Audio(final int action,final Handler callbackHandler)
	{    
		// action goes into the URL unchanged as par.
		final String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par="+action;
		final android.os.Message message = new android.os.Message();
		// what stays 0 for failure and becomes 1 only when a 200 reply has Status 0; this same
		// Message is sent to callbackHandler from either callback.
		message.what = 0;		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlString,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {					
				 try{
						String results = new String(responseBody);						
						Document document = DocumentHelper.parseText(results); 
						Element rootElement = document.getRootElement(); 
						Element element = rootElement.element("Status"); 
						String status = element.getText().trim();
						if(status.equals("0"))
						{
							message.what = 1;
						}
					}catch(Exception e)
					{
						Log.e("wellarel.Mode.ChangeMode", e.getMessage());
					}
				}
				callbackHandler.sendMessage(message);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				callbackHandler.sendMessage(message);
			}
		});
	}
}
