/*
 * Talks over HTTP to a dashcam at VLCApplication.LastConnectIP. It requests listings of the MOVIE,
 * MOVIE/RO and PHOTO folders, downloads files into the app's video or image folder, and deletes
 * files either on the device with a "?del=1" request or locally. Each download's handler and name
 * go into two parallel lists, which the download callbacks and a broadcast receiver trim. The
 * receiver works on the list, adapter and views stored by the latest downloadingFile call, so that
 * call must come first. The local listings scan the app folders, size files in MB, parse a time
 * from each name and sort newest first.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.carmera.DownloadUpdateEvent;
import com.wellarel.carmera.FileManager;
import com.wellarel.carmera.HttpCommand;
import com.wellarel.carmera.MyEditAdapter;
import com.wellarel.carmera.VideoPhotoEditModel;
import com.wellarel.carmera.VideoPhotoModel;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * 行车记录仪文件的下载、读取与删除
 */
@SuppressLint("DefaultLocale")
public class Carmera {
	/**
	 * path is the camera URL of the latest download, and fpathString is the local folder it is
	 * saved into; the file name is appended to that folder with no separator added.
	 */
	private String path , fpathString;//文件路径
    /**
     * Handler of the most recent download; each one is also appended to downloadHandler, which the
     * receiver uses to cancel transfers.
     */
    private HttpHandler handler;//下载文件的handler
    /**
     * mEditAdapter, list, position and download_text keep the latest call's values for the
     * receiver; the download callbacks instead use the values passed to their own call.
     */
    private MyEditAdapter mEditAdapter;//下载文件后刷新列表
    private List<VideoPhotoEditModel> list;//下载文件后刷新列表
    private int position;//按钮位置
    private TextView download_text;//正在下载多少个文件
    /**
     * Child 0 is hidden and child 1 shown once no item is selected, whether after a finished
     * download or a cancel-all.
     */
    private LinearLayout selectall2;
    /**
     * Set by downloadingFile before registerBoradcastReceiver runs, which needs it to build the
     * filter.
     */
    private Context context;
	
    /**
     * Starts one download from the camera and tracks it so the broadcast receiver can cancel it.
     * When folder is 2, movies come from the RO folder instead of MOVIE; photos always come from PHOTO.
     * The receiver is registered again on every call.
     */
    public void downloadingFile(final Context context, final String fileName, MyEditAdapter mEditAdapter
    							, final int position, final List<VideoPhotoEditModel> list, final Handler callHandler, final int type
    							, final View view, LinearLayout selectall2, int folder){
    	// A null or empty name, ".", "..", or a name holding '/' or '\' gets the failure toast and
    	// returns before any field is set or receiver registered, so it never reaches the URL or
    	// the local path.
    	if (!isPlainFileName(fileName)) {
    		Toast.makeText(context,R.string.download_file_fail, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	this.context=context;
    	this.list=list;
    	this.mEditAdapter=mEditAdapter;
    	this.position=position;
    	this.selectall2=selectall2;
    	// Registration must follow the context assignment above.
    	registerBoradcastReceiver();
		// The count text is looked up in the passed view and kept in a field shared with the
		// receiver.
		download_text=(TextView) view.findViewById(R.id.download_text);//正在下载的个数
		if (folder==2) {
			path= fileName.endsWith(".MOV")?  "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/"+ fileName:"http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/"+ fileName;
		}else {
			path = fileName.endsWith(".MOV")?  "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/"+ fileName:"http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/"+ fileName;
		}
        // The local folder uses the same case-sensitive ".MOV" test as the URL, so a lower-case
        // ".mov" name is fetched from PHOTO and saved with the images.
        fpathString=fileName.endsWith(".MOV")?AppConfig.appCarmeraVideoPath:AppConfig.appCarmeraImagePath;
        HttpUtils http =new HttpUtils();
        // The handler returned by download is kept so the receiver can cancel this transfer; the
        // callbacks below report completion, failure and progress.
        handler=http.download(path, fpathString+fileName , new RequestCallBack<File>() {
        	
            // On success the item is deselected first, so the selection check below treats it as
            // done.
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
            	Toast.makeText(context,R.string.download_succeed,Toast.LENGTH_SHORT).show();
            	list.get(position).setSelect(false);
            	// Entries for this name are removed from both lists at the same index, which keeps
            	// them parallel.
            	for (int i = 0; i < filenames.size(); i++) {
            		if (fileName.equals(filenames.get(i))) {
            			downloadHandler.remove(i);
            			filenames.remove(i);
            		}
				}
            	// When no item in the list is still selected, every chosen download is taken as
            	// finished, and the download text and selectall2 children are reset.
            	List<Boolean> booleans = new ArrayList<Boolean>();
            	for (VideoPhotoEditModel pic : list) {
            		booleans.add(pic.isSelect());
            	}
            	if (!booleans.contains(true)) {
            		download_text.setText(context.getResources().getString(R.string.download));
            		selectall2.getChildAt(0).setVisibility(View.GONE);
            		selectall2.getChildAt(1).setVisibility(View.VISIBLE);
            	}
            	//下载完毕后，发送媒体库更新通知，系统会自动扫描相应文件夹，这样下载后的视频便能在MediaPlayer当中被检索到。
            	File file=new File(fpathString);
            	// The scan URI is built from the folder path fpathString rather than from the
            	// saved file's full path.
            	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            	Uri uri = Uri.fromFile(file); 
            	intent.setData(uri);
            	context.sendBroadcast(intent);
            	
            	
            	if (list!=null) {
            		// Progress is hidden and the download flag cleared only if the item exists and
            		// is not marked deleted.
            		if (list.get(position)!=null && !list.get(position).isDelete()){
            			 list.get(position).setProgressVisable(false);;//进度条不可视
                		 list.get(position).setDownload(false);
                		 mEditAdapter.notifyDataSetChanged();//刷新
            		}
            	}
        		// Type 0 posts event code 2; any other type posts 3.
        		EventBus.getDefault().post(new DownloadUpdateEvent(type==0?2:3));
            }
            // On failure the button text resets only when no tracked download remains, rather than
            // through the selection check used on success.
            @Override
            public void onFailure(HttpException arg0, String arg1) {
            	Toast.makeText(context,R.string.download_file_fail, Toast.LENGTH_SHORT).show();
            	// The failed download is dropped as a finished one is; the item stays selected.
            	for (int i = 0; i < filenames.size(); i++) {
            		if (fileName.equals(filenames.get(i))) {
            			downloadHandler.remove(i);
            			filenames.remove(i);
            		}
				}
            	if (list.get(position)!=null && !list.get(position).isDelete()){
            		list.get(position).setProgressVisable(false);
            		list.get(position).setDownload(false);
            		mEditAdapter.notifyDataSetChanged();
            	}
            	if (filenames.size()==0) {
            		download_text.setText(context.getResources().getString(R.string.download));
            	}
            }
            // Progress is current/total as a whole percent: 500,000 of 2,000,000 bytes gives 0.25,
            // so p = 25. With total 0 the float division gives NaN or Infinity, which the int cast
            // turns into 0 or Integer.MAX_VALUE.
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            	float proc=((float)current/(float)total);
            	int p = (int) (proc*100);
            	if (list!=null) {
            		if (list.get(position)!=null && !list.get(position).isDelete()) {
            			list.get(position).setProgress(p);
            			mEditAdapter.notifyDataSetChanged();//刷新
            		}
            	}
            	super.onLoading(total, current, isUploading);
            }
        });
        
        // Handler and name are added together after download returns, so index i in both lists
        // refers to the same transfer.
        downloadHandler.add(handler);
        filenames.add(fileName);
    }
    /**
     * Every action the receiver gets is appended here.
     */
    private List<String> actions = new ArrayList<String>();
    /**
     * downloadHandler and filenames are parallel lists; each add and remove in this class touches
     * both at once.
     */
    private List<HttpHandler> downloadHandler = new ArrayList<HttpHandler>();
    private List<String> filenames = new ArrayList<String>();
    /**
     * Handles three actions whose strings come from resources: cancel all downloads, cancel one,
     * and clear the tracking lists. It uses the list, position, adapter and views stored by the
     * latest downloadingFile call.
     */
    private BroadcastReceiver mBroadcastReceiver =new BroadcastReceiver(){
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		actions.add(action);
    		String file_name = intent.getStringExtra("file_name");
    		// Cancel all: every item loses its selection flag, download flag and progress bar, and
    		// the button resets when nothing is selected. Then every tracked handler is cancelled,
    		// but the handlers stay in the lists.
    		if (action.equals(context.getResources().getString(R.string.cancel_download))) {
    			List<Boolean> temp=new ArrayList<Boolean>();
    			for (VideoPhotoEditModel videoPhotoModel : list) {
    				if (videoPhotoModel.isSelect()) {
    					videoPhotoModel.setSelect(false);
    				}
    				if (videoPhotoModel.isDownload()) {
    					videoPhotoModel.setDownload(false);
    				}
    				// The guard tests the item at position, not the looped item, so all progress
    				// bars hide as long as that one item exists and is not deleted.
    				if (list!=null&&list.get(position)!=null && !list.get(position).isDelete()) {
    					videoPhotoModel.setProgressVisable(false);;//进度条不可视
						mEditAdapter.notifyDataSetChanged();//刷新
    				}
    				temp.add(videoPhotoModel.isSelect());
				}
				if (!temp.contains(true)) {
					download_text.setText(context.getResources().getString(R.string.download));
					selectall2.getChildAt(0).setVisibility(View.GONE);
					selectall2.getChildAt(1).setVisibility(View.VISIBLE);
				}
    			for (HttpHandler httpHandler : downloadHandler) {
    				httpHandler.cancel();
    			}
    		} else if (action.equals(context.getResources().getString(R.string.qu_xiao_one_xia_zai))) {
    			// With exactly one tracked download, it is cancelled without consulting the
    			// file_name extra, and progress bars hide under the same position guard as above.
    			if (downloadHandler.size()==1) {
    				for (HttpHandler httpHandler : downloadHandler) {
    					httpHandler.cancel();
    				}
    				download_text.setText(context.getResources().getString(R.string.download));
					for (VideoPhotoEditModel videoPhotoModel : list) {
						if (list!=null&&list.get(position)!=null && !list.get(position).isDelete()) {
							videoPhotoModel.setProgressVisable(false);;//进度条不可视
							mEditAdapter.notifyDataSetChanged();//刷新
						}
					}
				}else {
					// Otherwise only the entry whose name equals the file_name extra is cancelled
					// and dropped from both lists.
					for (int i = 0; i < filenames.size(); i++) {
						if (file_name.equals(filenames.get(i))) {
							downloadHandler.get(i).cancel();
							downloadHandler.remove(i);
							filenames.remove(i);
						}
					}
					// List items are matched by whether their toString text contains file_name;
					// matching items only lose their progress bar.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).toString().contains(file_name)) {
							
							list.get(i).setProgressVisable(false);
							mEditAdapter.notifyDataSetChanged();
						}
					}
					if (filenames.size()==0) {
						download_text.setText(context.getResources().getString(R.string.download));
					}
				}
    		}else if (action.equals(context.getResources().getString(R.string.qingchu_xiazai))) {
    			// Both lists are emptied without cancelling any handler.
    			downloadHandler.removeAll(downloadHandler);
    			filenames.removeAll(filenames);
			}
    	}
    };
    
    
    /**
     * Example: "A.MOV" passes, while "", "..", "MOVIE/A.MOV" and "..\x.jpg" fail.
     */
    private static boolean isPlainFileName(String fileName) {
    	return fileName != null && fileName.length() > 0
    			&& !fileName.equals(".") && !fileName.equals("..")
    			&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
    }
    
    /**
     * Filters on the same three resource strings the receiver compares against; the context field
     * must be set first.
     */
    public void registerBoradcastReceiver(){
    	IntentFilter myIntentFilter = new IntentFilter();
    	myIntentFilter.addAction(context.getString(R.string.cancel_download));
    	myIntentFilter.addAction(context.getResources().getString(R.string.qu_xiao_one_xia_zai));
    	myIntentFilter.addAction(context.getResources().getString(R.string.qingchu_xiazai));
    	context.registerReceiver(mBroadcastReceiver, myIntentFilter); 
    }
    
	/**
	 * Starts a new thread that requests the MOVIE folder listing with a 30 s timeout and the
	 * cookies from Global.GetCookies. The response goes to httpHandle, and this method returns
	 * without waiting.
	 */
	public void ReadMovieHTML(final AsyncHttpResponseHandler httpHandle) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String api = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/";
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(30000);
				BasicCookieStore bcs = Global.GetCookies();
				client.setCookieStore(bcs);
				client.get(api, httpHandle);
			}
		}).start();
		System.out.println("ReadMovieHTML");
	}
	/**
	 * Same request as ReadMovieHTML, made against MOVIE/RO, the folder downloadingFile uses when
	 * folder is 2.
	 */
	public void ReadMovieHTMLLock(final AsyncHttpResponseHandler httpHandle) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String api = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/";
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(30000);
				BasicCookieStore bcs = Global.GetCookies();
				client.setCookieStore(bcs);
				client.get(api, httpHandle);
			}
		}).start();
		System.out.println("ReadMovieHTML");
	}

	/**
	 * Same request for the PHOTO folder; an exception thrown while building or sending it is
	 * swallowed, and httpHandle then gets no callback.
	 */
	public void ReadPhotoHTML(final AsyncHttpResponseHandler httpHandle) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String api = "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/";
				try {
					AsyncHttpClient client = new AsyncHttpClient();
					client.setTimeout(30000);
					BasicCookieStore bcs = Global.GetCookies();
					client.setCookieStore(bcs);
					client.get(api, httpHandle);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	/**
	 * 获取本地图片
	 */
	public List<VideoPhotoModel> GetLocalPhotos() {
		// Returns an empty list when the image folder does not exist; otherwise only plain files
		// ending in .png, .jpg or .jpeg become models.
		List<VideoPhotoModel> mlist = new ArrayList<VideoPhotoModel>();
		File file = new File(AppConfig.appCarmeraImagePath);
		if (!file.exists()) {
			System.out.println("AppConfig.appCarmeraImagePath null");
		} else {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (!f.isDirectory()) {
					// The name is lower-cased, so the suffix check ignores case; the model
					// keeps the file's own name.
					String name = f.getName().toLowerCase(); // 文件名称
					if ((name.endsWith(".png") || name.endsWith(".jpg") || name
							.endsWith(".jpeg"))) {
						// Size is bytes/1024/1024, shown to two decimal places: 3,145,728 bytes
						// gives "3.00 MB".
						Float size = f.length() / 1024f; // 文件大小
						size = size / 1024f; // 转换成兆
						VideoPhotoModel model = new VideoPhotoModel(f.getName(),
								f.getAbsolutePath(), String.format("%.2f MB",
										size));
						// The time comes from the file name. It falls back to 0 when
						// dateToTimestamp returns null, as it does for a name that getTimestamp
						// cannot slice.
						Long timestamp = FileManager.dateToTimestamp(getTimestamp(name)) == null ? 0
								: Long.parseLong(FileManager
										.dateToTimestamp(getTimestamp(name)));
						model.setTimestamp(timestamp);
						mlist.add(model); // 添加模型到列表

					}
				}
			}
			// Newest first: the comparator returns -1 when lhs has the larger timestamp, so 200
			// sorts before 100, and entries with timestamp 0 come after any positive one.
			Collections.sort(mlist, new Comparator<VideoPhotoModel>() {
				@Override
				public int compare(VideoPhotoModel lhs, VideoPhotoModel rhs) {

					long d = lhs.getTimestamp() - rhs.getTimestamp();
					return d > 0 ? -1 : (d == 0 ? 0 : 1);
				}
			});
		}
		return mlist;
	}

	/**
	 * Cuts the name at its last '_', drops the other underscores and formats the first 14 digits.
	 * Example: "2016_0512_103045_001.jpg" becomes "2016-05-12 10:30:45". A name without '_' or
	 * with fewer than 14 characters before it gives "", which dateToTimestamp cannot parse.
	 */
	private String getTimestamp(String name) {
		if (name.lastIndexOf("_") < 0) {
			return "";
		}
		// For "20160512_1030450_x", name_temp is "201605121030450", 15 characters, and the 15th is
		// ignored by the slicing below.
		String name_temp = name.substring(0, name.lastIndexOf("_")).replace(
				"_", "");
		if (name_temp.length() < 14) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(name_temp.substring(0, 4)).append("-")
				.append(name_temp.substring(4, 6)).append("-")
				.append(name_temp.substring(6, 8)).append(" ");
		sb.append(name_temp.substring(8, 10)).append(":")
				.append(name_temp.substring(10, 12)).append(":")
				.append(name_temp.substring(12, 14));
		return sb.toString();
	}

	/**
	 * Same scan, filter, timestamp and order as GetLocalPhotos, but builds VideoPhotoEditModel
	 * items for the edit list.
	 */
	public List<VideoPhotoEditModel> GetLocalPhotosEdit() {
		List<VideoPhotoEditModel> mlist = new ArrayList<VideoPhotoEditModel>();
		File file = new File(AppConfig.appCarmeraImagePath);
		if (!file.exists()) {
			System.out.println("AppConfig.appCarmeraImagePath null");
		} else {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (!f.isDirectory()) {
					String name = f.getName().toLowerCase(); // 文件名称
					if ((name.endsWith(".png") || name.endsWith(".jpg") || name
							.endsWith(".jpeg"))) {
						Float size = f.length() / 1024f; // 文件大小
						size = size / 1024f; // 转换成兆
						VideoPhotoEditModel model = new VideoPhotoEditModel(
								f.getName(), f.getAbsolutePath(), String.format(
										"%.2f MB", size));
						Long timestamp = FileManager.dateToTimestamp(getTimestamp(name)) == null ? 0
								: Long.parseLong(FileManager
										.dateToTimestamp(getTimestamp(name)));
						model.setTimestamp(timestamp);
						mlist.add(model); // 添加模型到列表

					}
				}
			}
			// A VideoPhotoModel comparator is accepted because Collections.sort takes Comparator<?
			// super T>, which means VideoPhotoEditModel is a subtype of VideoPhotoModel.
			Collections.sort(mlist, new Comparator<VideoPhotoModel>() {
				@Override
				public int compare(VideoPhotoModel lhs, VideoPhotoModel rhs) {

					long d = lhs.getTimestamp() - rhs.getTimestamp();
					return d > 0 ? -1 : (d == 0 ? 0 : 1);
				}
			});
		}
		return mlist;
	}

	/**
	 * 获取本地视频
	 * 
	 * @return 模型集合
	 */
	public List<VideoPhotoModel> GetLocalMovices() {
		// Returns an empty list when the video folder does not exist; only plain files whose
		// upper-cased name ends in .MOV are kept.
		List<VideoPhotoModel> mlist = new ArrayList<VideoPhotoModel>();
		File file = new File(AppConfig.appCarmeraVideoPath);
		if (!file.exists()) {
			System.out.println("AppConfig.appCarmeraVideoPath null");
		} else {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (!f.isDirectory()) {
					// Unlike the photo listing, the model stores the upper-cased name, so
					// "clip.mov" appears as "CLIP.MOV"; getTimestamp receives it too, and
					// upper-casing leaves the digits unchanged.
					String name = f.getName().toUpperCase(); // 文件名称
					if (name.endsWith(".MOV")) {
						Float size = f.length() / 1024f; // 文件大小
						size = size / 1024f; // 转换成兆
						VideoPhotoModel model = new VideoPhotoModel(name,
								f.getAbsolutePath(), String.format("%.2f MB",
										size));
						Long timestamp = FileManager.dateToTimestamp(getTimestamp(name)) == null ? 0
								: Long.parseLong(FileManager
										.dateToTimestamp(getTimestamp(name)));
						model.setTimestamp(timestamp);
						mlist.add(model); // 添加模型到列表
						// Sorting after each add still leaves the final list newest first, the
						// same order as the other listings.
						Collections.sort(mlist, new Comparator<VideoPhotoModel>() {

							@Override
							public int compare(VideoPhotoModel lhs, VideoPhotoModel rhs) {
								
								long d=lhs.getTimestamp()-rhs.getTimestamp();
								return d>0? -1 : (d==0? 0 : 1);
							}
						}) ;
					}
				}
			}
		}
		return mlist;
	}
	
	/**
	 * Same as GetLocalMovices, but builds VideoPhotoEditModel items, sorts once after the scan,
	 * and prints nothing when the folder is missing.
	 */
	public List<VideoPhotoEditModel> GetLocalMovicesEdit() {
		List<VideoPhotoEditModel> mlist = new ArrayList<VideoPhotoEditModel>();
		File file = new File(AppConfig.appCarmeraVideoPath);
		if (file.exists()) {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (!f.isDirectory()) {
					String name = f.getName().toUpperCase(); // 文件名称
					if (name.endsWith(".MOV")) {
						Float size = f.length() / 1024f; // 文件大小
						size = size / 1024f; // 转换成兆
						VideoPhotoEditModel model = new VideoPhotoEditModel(
								name, f.getAbsolutePath(), String.format(
										"%.2f MB", size));
						Long timestamp = FileManager.dateToTimestamp(getTimestamp(name)) == null ? 0
								: Long.parseLong(FileManager
										.dateToTimestamp(getTimestamp(name)));
						model.setTimestamp(timestamp);
						mlist.add(model); // 添加模型到列表

					}
				}
			}
			Collections.sort(mlist, new Comparator<VideoPhotoModel>() {
				@Override
				public int compare(VideoPhotoModel lhs, VideoPhotoModel rhs) {

					long d = lhs.getTimestamp() - rhs.getTimestamp();
					return d > 0 ? -1 : (d == 0 ? 0 : 1);
				}
			});
		}
		return mlist;
	}

	/**
	 * 删除行车记录仪文件
	 * 
	 * @param fileName
	 * @param callHandler
	 */
	public void DeleteDvrFile(String fileName,
			final Handler callHandler) {

		String path = (fileName.toLowerCase().endsWith(".mov") ? "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/"
				: "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/")
				+ fileName
				+ "?del=1";
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(path, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] header, byte[] arg2) {
				// callHandler gets what 0 on success and -1 on failure.
				callHandler.sendEmptyMessage(0);
			}
			@Override
			public void onFailure(int i, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				callHandler.sendEmptyMessage(-1);
			}
		});
		
	}
	/**
	 * 删除行车记录仪文件
	 * 
	 * @param fileName
	 * @param type
	 * @param position
	 */
	public void DeleteDvrFile(String fileName,
			int type, int position) {

		// Same URL rule as the other DeleteDvrFile; HttpCommand receives type and position and
		// handles the response.
		String path = (fileName.toLowerCase().endsWith(".mov") ? "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/"
				: "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/")
				+ fileName
				+ "?del=1";
		new HttpCommand(path,type,position).execute();
		
	}

	/**
	 * 删除本地文件
	 * 
	 * @param fileName
	 */
	public void DeleteLocalFile(String fileName) {
		// Names failing isPlainFileName are ignored without notice, so only a direct child of the
		// video or image folder is addressed.
		if (!isPlainFileName(fileName)) {
			return;
		}
		// The folder is chosen by a case-insensitive .mov test. A missing file is skipped, and
		// both the result of delete and any exception are ignored.
		String path = fileName.toLowerCase().endsWith(".mov") ? AppConfig.appCarmeraVideoPath
				: AppConfig.appCarmeraImagePath;
		path += fileName;
		try {
			File file = new File(path);
			if (file.exists())
				file.delete();
		} catch (Exception e) {
		}
	}
}
