/*
 * Downloads a picture or video from a URL, saves it in external storage, then either shares it
 * directly or opens a posting screen. downLoadFile shows a progress dialog, fetches the bytes with
 * the shared HttpUtils client and hands them, with the request code, to a callback; this class is
 * itself such a callback. For pictures, onDownloadSuccess decodes and saves a JPEG; for videos, it
 * saves the raw bytes. When shareType is 0, pictures go to Share2WX and videos are uploaded before
 * a share dialog opens; any other value starts PostActivity or PostVideoActivity. Failures send a
 * broadcast and clear the app-wide share flag, and the dialog's back key cancels pending requests.
 */
package com.wellarel.carmera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import com.wellarel.core.Global;
import com.wellarel.onekeyshare.dazhishare;
import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.MHttp;
import com.wellarel.utils.NetsConstant;
import com.wellarel.utils.SystemTools;
import com.wellarel.utils.Util;
import com.wellarel.view.PostActivity;
import com.wellarel.view.PostVideoActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDvrUtil implements MHttp.DownloadHttpCallback{

	/**
	 * Read once when the class loads; SDPATH holds the same path, and both save methods write
	 * their files directly into it.
	 */
	private static String sdDirS    = Environment.getExternalStorageDirectory().toString();
	private static String SDPATH    = sdDirS + "" ;
    private Activity context;
    private String shareWord = "";
	private double lat = 23.123456;
	private double lng = 113.123456;
	private dazhishare share = new dazhishare();
    private int shareType = 0;
	private AsyncHttpClient client = null;
	/**
	 * Set by the dialog's back key and reset by each downLoadFile call; upDateMovie checks it and
	 * skips the upload when it is true.
	 */
	private boolean isCancelRequest = false;
	/**
	 * Reused while non-null; closeVideoProgressHint sets it to null, so the next show builds a new
	 * dialog and attaches the back-key listener again.
	 */
	private ProgressDialog mDialog = null;
    
	public boolean isCancelRequest() {
		return isCancelRequest;
	}

	public void setCancelRequest(boolean isCancelRequest) {
		this.isCancelRequest = isCancelRequest;
	}

	/**
	 * Request codes passed unchanged through downLoadFile to the callback, where onDownloadSuccess
	 * switches on them.
	 */
	public static final int DOWNLOAD_PICTURE_FILE = 111;
    public static final int DOWNLOAD_VIDEO_FILE = 222;
	public ShareDvrUtil(Activity context){
		this.context = context;
	}
	/**
	 * The failure body is turned into a String with the platform default charset, or "" when it is
	 * null, before the callback gets it.
	 */
	public void downLoadFile(final int requestCode, final String url, final MHttp.DownloadHttpCallback callback) {
		isCancelRequest = false;
		showVideoProgressHint("");
		HttpUtils.getAsyncHttpClient().get(context,
				url, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						callback.onDownloadSuccess(requestCode, response);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
						String result = "";
						if (response != null) {
							result = new String(response);
						}
						callback.onDownLoadFail(requestCode, statusCode, e,
								result);
					}
				});
	}
    
    public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100, replacing any file with the same name, and
	 * returns the full path, or "" if any exception occurs; picName "123" gives SDPATH +
	 * "/123.jpeg".
	 */
	private String saveBitmap(Bitmap bm, String picName){
		String picPath = "";
	    try {
	        File firstDir = new File(sdDirS + "");
	        if (!firstDir.exists()) {
				firstDir.mkdirs();
			}
	        File f = new File(SDPATH,picName+".jpeg");
	        if(f.exists())
	        {
	        	f.delete();
	        }
	        FileOutputStream out = new FileOutputStream(f);
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, out); // always saved in jpg
	        out.flush();
	        out.close();
	        picPath = SDPATH+File.separator+picName+".jpeg";
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	    return picPath;
    }

	@Override
	public void onDownloadSuccess(int requestCode, byte[] response) {
		Intent intent;
		switch (requestCode) {
		// The dialog closes here; the app share flag is raised and then lowered again if decoding
		// fails.
		case DOWNLOAD_PICTURE_FILE:
			closeVideoProgressHint();
			VLCApplication.getAppContext().setShareDvr(true);
			Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
			// decodeByteArray returns null when the bytes are not a decodable image, so no file is
			// saved and an empty hint is broadcast.
			if (bitmap == null) {
				sendBroadcast("");
				VLCApplication.getAppContext().setShareDvr(false);
				break;
			}
			String path = saveBitmap(bitmap, System.currentTimeMillis() + "");
			// With shareType 0 the picture is shared directly; otherwise its path reaches
			// PostActivity through the static SystemTools.HEAD_PATH, not as an intent extra.
			if(shareType == 0){
				setPicFile(path);
			}else {
				Log.e("test", "VLCApplication.getAppContext().isShareDvr():"+VLCApplication.getAppContext().isShareDvr());
				Util.showShortToast(context, "");
				closeVideoProgressHint();
			    VLCApplication.getAppContext().setShareDvr(true);
			    SystemTools.HEAD_PATH = path;
				intent = new Intent(context, PostActivity.class);
				context.startActivity(intent);
			}
			break;
		// The dialog stays open through the save and, for shareType 0, through the upload; the
		// upload's response handlers close it.
		case DOWNLOAD_VIDEO_FILE:
			showVideoProgressHint("");
			// saveVideo stores the bytes under the bare millisecond name, with no file extension.
			String savePath = saveVideo(response, System.currentTimeMillis() + "");
			Util.showPrintMsg("" + savePath);
			if(shareType == 0){
				setVideoFile(savePath);
			}else {
				Util.showShortToast(context, "");
				closeVideoProgressHint();
			    VLCApplication.getAppContext().setShareDvr(true);
				intent = new Intent(context, PostVideoActivity.class);
				intent.putExtra("url", savePath);
				context.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownLoadFail(int requestCode, int statusCode,
			Throwable throwable, String basestring) {
		// Every failure clears the share flag and broadcasts an empty hint; the per-code cases add
		// nothing more.
		VLCApplication.getAppContext().setShareDvr(false);
		sendBroadcast("");
		switch (requestCode) {
		case DOWNLOAD_PICTURE_FILE:

			break;
		case DOWNLOAD_VIDEO_FILE:
			
			break;
		default:
			break;
		}
	
	}
	
	/**
	 * Logs the file size, then passes the path to a new dazhishare instance, not the share field.
	 */
	private void setPicFile(String path)
	{
		File file = new File(path);
		Util.showPrintMsg("length=" + file.length());
		dazhishare share = new dazhishare();
        share.Share2WX(path,context);
	}
	
	private void setVideoFile(String savePath) {
		File movie1 = new File(savePath);
		Util.showPrintMsg("movie1.length=" + movie1.length());
		upDateMovie(movie1);
	}

	/**
	 * Uses the same branching as onDownloadSuccess, but for a file already on disk; for shareType
	 * 0 the dialog is shown because an upload follows.
	 */
	public void toShareVideo(String savePath){
		if (shareType == 0) {
			showVideoProgressHint("");
			setVideoFile(savePath);
		}else {
			Util.showShortToast(context, "");
			closeVideoProgressHint();
		    VLCApplication.getAppContext().setShareDvr(true);
			Intent intent = new Intent(context, PostVideoActivity.class);
			intent.putExtra("url", savePath);
			context.startActivity(intent);
		}
	}
	public void toSharePic(String path){
		if(shareType == 0){
			setPicFile(path);
		}else {
			Util.showShortToast(context, "");
			Log.e("test", "VLCApplication.getAppContext().isShareDvr():"+VLCApplication.getAppContext().isShareDvr());
			closeVideoProgressHint();
		    VLCApplication.getAppContext().setShareDvr(true);
		    SystemTools.HEAD_PATH = path;
			Intent intent = new Intent(context, PostActivity.class);
			context.startActivity(intent);
		}
	}
	/**
	 * Sends a multipart POST with the share text, the two coordinate fields as strings and the
	 * file typed as video/quicktime, using cookies from Global.
	 */
	private void upDateMovie(File movie1){
		RequestParams params = new RequestParams();
		params.put("share_text", shareWord);
		params.put("gps_x", lat+"");
		params.put("gps_y", lng+"");
		try {
			params.put("movie1", movie1,"video/quicktime");
		} catch (FileNotFoundException e) {
			sendBroadcast(""+e.toString());
			VLCApplication.getAppContext().setShareDvr(false);
			e.printStackTrace();
		}
		if (isCancelRequest) {
			Util.showPrintMsg("");
		}else {
			Util.showPrintMsg("params:" + params.toString());
			// The new client is kept in a field so the back-key listener can cancel this upload
			// too.
			client = new AsyncHttpClient();
			BasicCookieStore bcs = Global.GetCookies();
			client.setCookieStore(bcs);
			client.post(context, NetsConstant.UPDATE_MOVIE, params, new TextHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] arg1, String response) {
					try {
						Util.showPrintMsg("NetsConstant.UPDATE_MOVIE:" + response);
						JSONObject object = new JSONObject(response);
						// Success needs int "error" equal to 0 and a "message" object; the preview
						// URL joins path and preview directly, so "a/" and "b.jpg" give "a/b.jpg".
						// Every other outcome, including bad JSON, broadcasts an empty hint and
						// closes the dialog.
						if(object.getInt("error") == 0){
							JSONObject message = object.optJSONObject("message");
							if (message != null) {
								closeVideoProgressHint();
								String playUrl = message.optString("playUrl");
								String path = message.optString("path");
								String preview = message.optString("preview");
								String picUrl = path + preview;
								Log.i("test", "playUrl:"+ playUrl);
								Log.i("test", ""+ picUrl);
								share.showShareVideo(context, playUrl, picUrl, shareWord);
							}else{
								sendBroadcast("");
								closeVideoProgressHint();
							}
						}
						else{
			   				sendBroadcast("");
							closeVideoProgressHint();
						}
					} catch (JSONException e) {
		   				sendBroadcast("");
						closeVideoProgressHint();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] arg1, String response, Throwable e) {
					Util.showPrintMsg("errorResponse:" + response);
		   			sendBroadcast("");
		   			closeVideoProgressHint();
				}
			});
        	
		}
	}
	/**
	 * Creates or reuses the dialog and sets its message; a touch outside does not close it,
	 * leaving the back key as the way out.
	 */
	private void showVideoProgressHint(String content) {
		if (context == null) {
			System.out.println("context.null.");
		} else {
			if (null == mDialog) {
				mDialog = new ProgressDialog(context);
				mDialog.setOnKeyListener(onKeyListener);
			}
			mDialog.setMessage(content);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
	}
	/**
	 * Always clears the app-wide share flag, even when no dialog is showing.
	 */
	public void closeVideoProgressHint() {
		if (null != mDialog) {
			mDialog.cancel();
			mDialog = null;
		}
		VLCApplication.getAppContext().setShareDvr(false);
	}
	
	/**
	 * The broadcast action and its "hint" extra are how failures are reported outside this class.
	 */
	private void sendBroadcast(String hint) {
		Intent intent = new Intent("com.wellarel.bluetooth.ble.OperateReceiver");
		intent.putExtra("hint", hint);
		context.sendBroadcast(intent);
	}
	
	/**
	 * On back key down, sets the cancel flag, cancels requests for this context on both the shared
	 * client and the upload client, and closes the dialog; returning false lets the dialog's own
	 * key handling still run.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				isCancelRequest = true;
				HttpUtils.getAsyncHttpClient().cancelRequests(
						context, true);
				if(client != null){
					client.cancelRequests(context, true);
				}
				closeVideoProgressHint();
				Util.showPrintMsg("==============dismissDialog");
			    VLCApplication.getAppContext().setShareDvr(false);
			}
			return false;
		}
	};

	/**
	 * Copies the bytes through a 4096-byte buffer into SDPATH/videoName, replacing any existing
	 * file, and returns that path, or "" if an exception occurs.
	 */
	private static String saveVideo(byte[] response, String videoName){
		ByteArrayInputStream input = new ByteArrayInputStream(response);
		String videoPath = "";
	    try {
	        File firstDir = new File(sdDirS + "");
	        if (!firstDir.exists()) {
				firstDir.mkdirs();
			}
	        File f = new File(SDPATH,videoName+"");
	        if(f.exists())
	        {
	        	f.delete();
	        }
	        FileOutputStream out = new FileOutputStream(f); 
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
	        out.flush();
	        out.close();
	        videoPath = SDPATH+ File.separator + videoName +"";
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	    return videoPath;
	}
}
