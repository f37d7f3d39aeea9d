/*
 * Lets the user select, download and delete media in four lists: videos and photos fetched over
 * HTTP from a recorder, and videos and photos stored locally. Two indices, directory (0 recorder,
 * 1 local) and file type (0 video, 1 photo), are mapped by getCurrentType to one of four constants
 * that also index listviewArray and pick the matching list and adapter. Recorder listings come
 * back to dvrVideohandler and dvrPhotohandler, which parse the HTML with match and matchFloat and
 * sort it newest first; local listings are read on a worker thread and handed to mHandler. Row
 * clicks toggle selection, and the bottom bar drives select-all, delete and download, with the
 * download label's text deciding whether the next click starts or cancels downloads. Recorder
 * deletions are counted down in DeleteFileManager through EventBus callbacks, so the register in
 * onCreate must be matched by the unregister in onDestroy.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.Carmera;
import com.wellarel.core.AppConfig;
import com.wellarel.core.MyDialog2;
import com.wellarel.view.BaseActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class CarmeraPhotoEditActivity extends BaseActivity {

	// Delete confirmation dialog, rebuilt on each toDelete call; DeleteListener cancels it and
	// sets it back to null before acting.
	private Dialog dialogHint;// 提示dialog
	private AlertDialog dialog;
	 
    // Every overwrite warning shown by showWarningDialog, in the order shown; the shared size
    // field indexes into it to close them from the newest back.
    private List<AlertDialog> dialogList = new ArrayList<AlertDialog>();
	/**行车记录仪视频*/
	private ListView dvr_video_listview;
	/**行车记录仪照片*/
	private ListView dvr_photo_listview;
	/**本地视频*/
	private ListView local_video_listview;
	/**本地照片*/
	private ListView local_photo_listview;
	
	// Ordered to match the constants DVR_VIDEO through LOCAL_PHOTO, so a type value can be used
	// directly as an index, as shiftListView does.
	private ListView[] listviewArray ;
	
	
	private LinearLayout videoSwitch;
	private LinearLayout photoSwitch;
	// Its current text is the download state: onClick compares it with the download and cancel-all
	// strings to choose which action to run.
	private TextView download_text;
	
	private LinearLayout loading;
	private LinearLayout selectall;
	
	private MyEditAdapter dvrVideoAdapter;
	private MyEditAdapter dvrPhotoAdapter;
	private MyEditAdapter localVideoAdapter;
	private MyEditAdapter localPhotoAdapter;
	
	private List<VideoPhotoEditModel> dvrVideoList = new ArrayList<VideoPhotoEditModel>();
	private List<VideoPhotoEditModel> dvrPhotoList = new ArrayList<VideoPhotoEditModel>();
	private List<VideoPhotoEditModel> localVideoList = new ArrayList<VideoPhotoEditModel>();
	private List<VideoPhotoEditModel> localPhotoList = new ArrayList<VideoPhotoEditModel>();
	
	// Set to true by check2LoadData just before a fetch and cleared by the handler that receives
	// the result, so switching tabs during a load does not start a second fetch. The first load
	// from onCreate does not set them.
	private boolean dvrVideoLoading = false;
	private boolean dvrPhotoLoading = false;
	private boolean localVideoLoading = false;
	private boolean localPhotoLoading = false;
	
	// 0 selects the recorder, any other value the local store; it can be overridden by the
	// launching intent.
	private int currentSelectDir = 0;
	// 0 selects videos, any other value photos.
	private int currentSelectFileType = 0;
	// Tab that was last loaded or shown; check2LoadData compares the newly chosen tab with it to
	// skip redundant work.
	private int currentType = 0;
	
	// These four values serve as tab ids, as indices into listviewArray and as message codes for
	// mHandler.
	private static final int DVR_VIDEO = 0;
	private static final int DVR_PHOTO = 1;
	private static final int LOCAL_VIDEO = 2;
	private static final int LOCAL_PHOTO = 3;
	
	private Carmera carmera = new Carmera();
	
	// Runs on the main thread once a worker thread has filled a local list: it refreshes the
	// adapter, swaps the spinner for the list and clears the loading flag. Only the two local
	// codes are handled, because recorder loads report through the HTTP handlers.
	Handler mHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
				switch (msg.what) {
				case LOCAL_VIDEO:
					localVideoAdapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					local_video_listview.setVisibility(View.VISIBLE);
					localVideoLoading = false;
					break;
				case LOCAL_PHOTO:
					localPhotoAdapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					local_photo_listview.setVisibility(View.VISIBLE);
					localPhotoLoading = false;
					break;
			}
		};
	};
	
	/** 列表项点击：切换选中状态，正在下载的文件取消下载 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view's tag is read as the row's position in the current tab's list.
			int position = (Integer) v.getTag();
			int type = getCurrentType(currentSelectDir,currentSelectFileType);
			switch (type) {
			case DVR_VIDEO: {
				VideoPhotoEditModel vm = dvrVideoList.get(position);
				// Selection flips whatever the state; if the item was downloading, that download
				// is also cancelled by a broadcast carrying the file name, and the partial local
				// copy is deleted.
				vm.setSelect(!vm.isSelect());
				if (vm.isDownload()) {
					Intent mIntent = new Intent(getResources().getString(R.string.qu_xiao_one_xia_zai));
					mIntent.putExtra("file_name", vm.getName());
					sendBroadcast(mIntent);
					vm.setDownload(false);
					carmera.DeleteLocalFile(vm.getName());
				}
				dvrVideoAdapter.notifyDataSetChanged();
				// Both counts are recomputed over the whole tab after every click so the label
				// shows the current state of the whole selection.
				int selectCount = 0;
				int downloadCount = 0;
				for (int i = 0; i < dvrVideoList.size(); i++) {
					if (dvrVideoList.get(i).isSelect()) {
						selectCount++;
					}
					if (dvrVideoList.get(i).isSelect() && dvrVideoList.get(i).isDownload()) {
						downloadCount++;
					}
				}
				// The label offers cancel-all only when every selected item is downloading and at
				// least one is. With 3 selected and 3 of them downloading it shows cancel-all. With 3
				// selected and 2 of them downloading, or nothing selected, it shows download.
				if (selectCount != downloadCount) {
					download_text.setText(getResources().getString(R.string.download));
				} else if (selectCount == 0 && downloadCount == 0) {
					download_text.setText(getResources().getString(R.string.download));
				} else {
					download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				}
				break;
			}
			case DVR_PHOTO: {
				VideoPhotoEditModel vm = dvrPhotoList.get(position);
				vm.setSelect(!vm.isSelect());
				if (vm.isDownload()) {
					Intent mIntent = new Intent(getResources().getString(R.string.qu_xiao_one_xia_zai));
					mIntent.putExtra("file_name", vm.getName());
					sendBroadcast(mIntent);
					vm.setDownload(false);
					carmera.DeleteLocalFile(vm.getName());
				}
				dvrPhotoAdapter.notifyDataSetChanged();
				int selectCount = 0;
				int downloadCount = 0;
				for (int i = 0; i < dvrPhotoList.size(); i++) {
					if (dvrPhotoList.get(i).isSelect()) {
						selectCount++;
					}
					if (dvrPhotoList.get(i).isSelect() && dvrPhotoList.get(i).isDownload()) {
						downloadCount++;
					}
				}
				// Same label rule as the video tab.
				if (selectCount != downloadCount) {
					download_text.setText(getResources().getString(R.string.download));
				} else if (selectCount == 0 && downloadCount == 0) {
					download_text.setText(getResources().getString(R.string.download));
				} else {
					download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				}
				break;
			}
			case LOCAL_VIDEO:
				// Local tabs have no download state, so a click only flips the selection.
				localVideoList.get(position).setSelect(!localVideoList.get(position).isSelect());
				localVideoAdapter.notifyDataSetChanged();
				break;
			case LOCAL_PHOTO:
				localPhotoList.get(position).setSelect(!localPhotoList.get(position).isSelect());
				localPhotoAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This title is replaced by the directory-specific title set inside initView.
		Title.setText(R.string.album);
		// Registered before any view exists, so DeleteFileEvent callbacks can reach this screen as
		// soon as a deletion is issued.
		EventBus.getDefault().register(this);
		initView();
		// Computed after initView because that call can replace currentSelectDir and
		// currentSelectFileType with intent extras.
		currentType = getCurrentType(currentSelectDir,currentSelectFileType);
		loadData(currentType);
	}
	
	// Any nonzero dir counts as local and any nonzero type as photo; for example dir 1 with type 0
	// gives LOCAL_VIDEO (2).
	private int getCurrentType(int dir ,int type){
		if(dir == 0){
			if(type == 0){
				return DVR_VIDEO;
			}else{
				return DVR_PHOTO;
			}
		}else{
			if(type == 0){
				return LOCAL_VIDEO;
			}else{
				return LOCAL_PHOTO;
			}
		}
	}
	
	// Shows the spinner and hides all four lists; the matching list becomes visible again only
	// when its handler receives the result. Each list is cleared before fetching so a reload does
	// not append duplicates.
	private void loadData(int currentType){
		loading.setVisibility(View.VISIBLE);
		for (int i = 0; i < listviewArray.length; i++) {
			listviewArray[i].setVisibility(View.GONE);
		}
		switch (currentType) {
		case DVR_VIDEO:
			dvrVideoList.clear();
			carmera.ReadMovieHTML(dvrVideohandler);
			break;
		case DVR_PHOTO:
			dvrPhotoList.clear();
			carmera.ReadPhotoHTML(dvrPhotohandler);
			break;
		case LOCAL_VIDEO:
			localVideoList.clear();
			loadLocalVideo();
			break;
		case LOCAL_PHOTO:
			localPhotoList.clear();
			loadLocalPhoto();
			break;
		}
	}
	
	// Scans local videos off the main thread, appends them, then posts LOCAL_VIDEO so mHandler
	// refreshes the adapter on the main thread.
	private void loadLocalVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<VideoPhotoEditModel> list = carmera.GetLocalMovicesEdit();
				localVideoList.addAll(list);
				mHandler.sendEmptyMessage(LOCAL_VIDEO);
			}
		}).start();
	}
	
	// Same pattern as loadLocalVideo, for local photos and the LOCAL_PHOTO message.
	private void loadLocalPhoto() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<VideoPhotoEditModel> list = carmera.GetLocalPhotosEdit();
					localPhotoList.addAll(list);
					mHandler.sendEmptyMessage(LOCAL_PHOTO);
				}
			}).start();
		}
	
	// Rebuilds the shared AppConfig paths under the external storage root, then creates each
	// directory that does not exist yet; the return value of mkdirs is not checked.
	private void createFileDirs(){
		AppConfig.appDefaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dazhichelian";  
		AppConfig.appImagePath = AppConfig.appDefaultPath + "/image/";
		AppConfig.appCachePath = AppConfig.appDefaultPath + "/cache/";
		AppConfig.appCarmeraImagePath = AppConfig.appDefaultPath + "/carmera/image/";
		AppConfig.appCarmeraVideoPath = AppConfig.appDefaultPath + "/carmera/video/";
		
		File file01 =new File(AppConfig.appImagePath);
		if (!file01.exists()) {
			file01.mkdirs();
		}
		
		File file02 = new File(AppConfig.appCachePath);
		if (!file02.exists()) {
			file02.mkdirs();
		}
		
		File file03 = new File(AppConfig.appCarmeraImagePath);
		if (!file03.exists()) {
			file03.mkdirs();
		}
		
		File file04 = new File(AppConfig.appCarmeraVideoPath);
		if (!file04.exists()) {
			file04.mkdirs();
		}
	}
	
	
	private void initView() {
		 createFileDirs();//初始化文件夹
		 // The layout is inflated into the BaseContent container, so all findViewById calls below
		 // can resolve its ids.
		 RelativeLayout photoLayout = (RelativeLayout) RelativeLayout.inflate(this,R.layout.activity_carmera_photo_edit_v2, null);
		 BaseContent.addView(photoLayout);
		 RightLabel.setVisibility(View.GONE);
		
		 videoSwitch = (LinearLayout)findViewById(R.id.videoSwitch);
		 photoSwitch = (LinearLayout)findViewById(R.id.photoSwitch);
		 
		 videoSwitch.setOnClickListener(this);
		 photoSwitch.setOnClickListener(this);
		
		 loading = (LinearLayout) findViewById(R.id.loading);
		 dvr_video_listview = (ListView) findViewById(R.id.dvr_video_listview);
		 dvr_photo_listview = (ListView) findViewById(R.id.dvr_photo_listview);
		 local_video_listview = (ListView) findViewById(R.id.local_video_listview);
		 local_photo_listview = (ListView) findViewById(R.id.local_photo_listview);
		 listviewArray = new ListView[] {dvr_video_listview ,dvr_photo_listview ,local_video_listview ,local_photo_listview};
		 
		 // Missing extras keep the current defaults of 0, which means recorder videos.
		 currentSelectDir = getIntent().getIntExtra("currentSelectDir", currentSelectDir);
		 currentSelectFileType = getIntent().getIntExtra("currentSelectFileType", currentSelectFileType);
		 
		 String s = "";
		 if(currentSelectDir==0){
			 s = getResources().getString(R.string.dvr_album_edit);
		 }else{
			 s = getResources().getString(R.string.local_album_edit);
		 }
		 Title.setText(s);
		 
		 initSwitchColor();
		 
		 dvrVideoList.clear();
		 dvrPhotoList.clear();
		 localVideoList.clear();
		 localPhotoList.clear();
		 
		 // Each adapter wraps its list instance and is told of changes through
		 // notifyDataSetChanged. The HTTP handlers assign the result of sortList back to the
		 // field, and sortList sorts in place and returns the same instance, so the adapter keeps
		 // showing that list.
		 dvrVideoAdapter = new MyEditAdapter(CarmeraPhotoEditActivity.this, dvrVideoList, listener, 1);
		 dvrPhotoAdapter = new MyEditAdapter(CarmeraPhotoEditActivity.this, dvrPhotoList, listener, 1);
		 localVideoAdapter = new MyEditAdapter(CarmeraPhotoEditActivity.this, localVideoList, listener, 1);
		 localPhotoAdapter = new MyEditAdapter(CarmeraPhotoEditActivity.this, localPhotoList, listener, 1);
		 
		 dvr_video_listview.setAdapter(dvrVideoAdapter);
		 dvr_photo_listview.setAdapter(dvrPhotoAdapter);
		 local_video_listview.setAdapter(localVideoAdapter);
		 local_photo_listview.setAdapter(localPhotoAdapter);
			
		 LinearLayout bottom_layout =(LinearLayout) findViewById(R.id.bottom_layout);
		 LinearLayout downloadLayout = (LinearLayout) bottom_layout.findViewById(R.id.downloadfile);
		 selectall = (LinearLayout)bottom_layout.findViewById(R.id.selectall);
		 selectall.setOnClickListener(this);
		 bottom_layout.findViewById(R.id.deletefile).setOnClickListener(this);
		 download_text = (TextView)downloadLayout.findViewById(R.id.download_text);
		 // In the local directory the download label is hidden and its click is never wired, so
		 // the download branch of onClick cannot run there.
		 if(currentSelectDir ==1){
			 download_text.setVisibility(View.GONE);
		 }else{
			 downloadLayout.setOnClickListener(this);
		 }
	}
	
	// Highlights the tab switch that matches the file type chosen from the intent.
	private void initSwitchColor(){
		 if(currentSelectFileType == 0){
			 showVideoSwitch(videoSwitch);
		 }else{
			 showPhotoSwitch(photoSwitch);
		 }
	}
	
	// Tab switch clicks only update dir or file type and then reach check2LoadData at the end;
	// select-all, delete and download return early, so they never change the tab.
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int vid = v.getId();
		if(vid == R.id.videoSwitch){
			currentSelectFileType = 0;
			showVideoSwitch(v);
		}else if(vid == R.id.photoSwitch){
			currentSelectFileType = 1;
			showPhotoSwitch(v);
		}else if(vid == R.id.drvFileSwitch){
			currentSelectDir = 0;
			showDRVFileSwitch(v);
		}else if(vid == R.id.localFileSwitch){
			currentSelectDir = 1;
			showLocalFileSwitch(v);
		}else if(vid == R.id.selectall){
			selectAll(v);
			return;
		}else if(vid == R.id.deletefile){
			deleteFile(v,selectall);
			return;
		}else if(vid == R.id.downloadfile){
			// Start branch: the label still reads download.
			if(getResources().getString(R.string.download).equals(download_text.getText().toString())){
				List<Integer> list = new ArrayList<Integer>();
				// The local tabs have no download action.
				if(currentType == DVR_VIDEO){
					// Collects the indices that are selected but not yet downloading. For example,
					// with rows 0, 2 and 5 selected and row 2 already downloading, the list is [0,
					// 5] and only those two are started. An empty list sends the clear broadcast
					// and runs downloadFile over every selected row.
					for (int i = 0; i <dvrVideoList.size(); i++) {
						if (dvrVideoList.get(i).isSelect()
								&& dvrVideoList.get(i).isDownload() == false)
							list.add(i);
					}
					if(list.size()>0){
						// 如果下载列表不为空，则继续
						downloadFilesAt(v, selectall, list);
					} else {
						// download ui
						Intent mIntent = new Intent(getResources().getString(R.string.qingchu_xiazai));
						sendBroadcast(mIntent);
						downloadFile(v, selectall);
					}
				}else if(currentType == DVR_PHOTO){
					for (int i = 0; i < dvrPhotoList.size(); i++) {
						if (dvrPhotoList.get(i).isSelect()
								&& dvrPhotoList.get(i).isDownload() == false)
							list.add(i);
					}
					if(list.size()>0){
						// 如果下载列表不为空，则继续
						downloadFilesAt(v, selectall, list);
					} else {
						// download ui
						Intent mIntent = new Intent(getResources().getString(R.string.qingchu_xiazai));
						sendBroadcast(mIntent);
						downloadFile(v, selectall);
					}
				}
			}else if(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai).equals(download_text.getText().toString())){
				// The label is reset first, so the next click takes the start branch.
				download_text.setText(getResources().getString(R.string.download));
				//下载ui取消下载
				Intent mIntent = new Intent(getResources().getString(R.string.cancel_download));
				sendBroadcast(mIntent);
				
				
				// After the cancel-all broadcast, only the local copies of the tab's selected items are
				// removed. Every item of both tabs stops showing as downloading here, as the
				// broadcast cancels the downloads of both tabs but its receiver clears only the
				// list of the last download it started.
				if(currentType == DVR_VIDEO){
					 for(int i=0;i<dvrVideoList.size();i++){
						 if(dvrVideoList.get(i).isSelect()){
							 carmera.DeleteLocalFile(dvrVideoList.get(i).getName());
						 }
						 dvrVideoList.get(i).setDownload(false);
						 dvrVideoList.get(i).setProgressVisable(false);
					 }
					 dvrVideoAdapter.notifyDataSetChanged();
				 }else if(currentType == DVR_PHOTO){
					 for(int i=0;i<dvrPhotoList.size();i++){
						 if(dvrPhotoList.get(i).isSelect()){
							 carmera.DeleteLocalFile(dvrPhotoList.get(i).getName());
						 }
						 dvrPhotoList.get(i).setDownload(false);
						 dvrPhotoList.get(i).setProgressVisable(false);
					 }
					 dvrPhotoAdapter.notifyDataSetChanged();
				 }
				 for (VideoPhotoEditModel vm : currentType == DVR_VIDEO ? dvrPhotoList : dvrVideoList) {
					 vm.setDownload(false);
					 vm.setProgressVisable(false);
				 }
				 (currentType == DVR_VIDEO ? dvrPhotoAdapter : dvrVideoAdapter).notifyDataSetChanged();
			}
			return;
		}
		// Reached only after a tab switch click; it loads or shows the newly chosen tab.
		check2LoadData();
	}
	
	
	// *开始下载数据文件*/
		private void downloadFilesAt(View img, LinearLayout selectAllLayout,List<Integer> downloadList) {
			// Works only on the given row indices; the selection check covers the whole tab, so an
			// empty index list still passes if anything is selected.
			int type = getCurrentType(currentSelectDir,currentSelectFileType);
			switch (type) {
			case DVR_VIDEO:
				if (!checkHasSelect(dvrVideoList)) {
					Toast.makeText(this, R.string.select_file, Toast.LENGTH_SHORT).show();
				} else {
					// The label switches to cancel-all before any download starts, so a later
					// click on it cancels instead of starting again.
					download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
					for (int i = 0; i < downloadList.size(); i++) {
						VideoPhotoEditModel vm = dvrVideoList.get(downloadList.get(i));
						if (vm.isSelect() == true) {
							vm.setProgressVisable(true);
							String NAME = vm.getName();
							// The test is a substring search on the string form of a fresh local
							// listing, so any local entry whose text contains the name counts as a
							// match and brings up the overwrite prompt instead of a download.
							if (carmera.GetLocalMovicesEdit().toString().contains(NAME)) {
								showWarningDialog(CarmeraPhotoEditActivity.this, NAME, dvrVideoAdapter,downloadList.get(i), dvrVideoList, null, 0,img,selectAllLayout);
							} else {
								carmera.downloadingFile(
										CarmeraPhotoEditActivity.this, NAME,
										dvrVideoAdapter, downloadList.get(i),
										dvrVideoList, null, 0,img,selectAllLayout ,1);
							}
							// Flips the download flag; rows chosen by onClick were not
							// downloading, so here they become downloading whether the download
							// started directly or waits behind the warning dialog.
							dvrVideoList.get(downloadList.get(i)).setDownload(
									!dvrVideoList.get(downloadList.get(i))
											.isDownload());
						} else {
							vm.setProgressVisable(false);
						}
						// Refreshes the list after each row so progress visibility is shown as
						// each download is started.
						dvrVideoAdapter.notifyDataSetChanged();
					}
				}
				break;
			case DVR_PHOTO:
				if (!checkHasSelect(dvrPhotoList)) {
					Toast.makeText(this, R.string.select_file, Toast.LENGTH_SHORT).show();
				} else {
					download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
					for (int i = 0; i < downloadList.size(); i++) {
						VideoPhotoEditModel vm = dvrPhotoList.get(downloadList.get(i));
						if (vm.isSelect() == true) {
							vm.setProgressVisable(true);
							String NAME = vm.getName();
							if (carmera.GetLocalPhotosEdit().toString().contains(NAME)) {
								showWarningDialog(CarmeraPhotoEditActivity.this, NAME, dvrPhotoAdapter,downloadList.get(i), dvrPhotoList, null, 1,img,selectAllLayout);
							} else {
								// Same flow as the video case, using the local photo listing for
								// the overwrite test and file type 1.
								carmera.downloadingFile(CarmeraPhotoEditActivity.this, NAME, dvrPhotoAdapter, downloadList.get(i), dvrPhotoList, null, 1,img,selectAllLayout,1);
							}
							dvrPhotoList.get(downloadList.get(i)).setDownload(!dvrPhotoList.get(downloadList.get(i)).isDownload());
						} else {
							vm.setProgressVisable(false);
						}
						dvrPhotoAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}

	
	
	/**删除文件*/
	private void deleteFile(View img,LinearLayout selectAllLayout){
		// Dispatches by current tab to toDelete with the tab's list and type constant.
		int type = getCurrentType(currentSelectDir,currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:
			toDelete(dvrVideoList ,DVR_VIDEO,selectAllLayout);
			break;
		case DVR_PHOTO:
			toDelete(dvrPhotoList ,DVR_PHOTO,selectAllLayout);
			break;
		case LOCAL_VIDEO:
			toDelete(localVideoList ,LOCAL_VIDEO,selectAllLayout);
			break;
		case LOCAL_PHOTO:
			toDelete(localPhotoList ,LOCAL_PHOTO,selectAllLayout);
			break;
		}
	}
	
	private LoadingDialog mDialog;
	
	// Reuses one non-cancelable progress dialog and shows it only if it is hidden, so calling it
	// once per selected row shows it once.
	private void showDialog(){
		if(mDialog == null){
			mDialog = new LoadingDialog(this, getResources().getString(R.string.deleting));
			mDialog.setCancelable(false);
		}
		if(!mDialog.isShowing()){
			mDialog.show();
		}
	}
	// Drops the dialog after cancelling it, so the next showDialog builds a new one.
	private void cancelDialog(){
		if(mDialog != null){
			mDialog.cancel();
			mDialog = null;
		}
	}
	
	
	// With nothing selected only a toast is shown. Otherwise a confirm dialog is built; OK runs
	// DeleteListener bound to this list and type, and cancel only hides the dialog.
	private void toDelete(List<VideoPhotoEditModel> list , int type,LinearLayout selectAllLayout){
		if (!checkHasSelect(list)) {
			Toast.makeText(this, R.string.select_delete_file_first, Toast.LENGTH_SHORT).show();
		} else {
			View	dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog, null);
			TextView content = (TextView)dialogView.findViewById(R.id.textView2);
			content.setText(getResources().getString(R.string.sure_to_delete));
			dialogHint = new Dialog(CarmeraPhotoEditActivity.this, R.style.dialog);
			dialogView.findViewById(R.id.ok).setOnClickListener(new DeleteListener(list,type));
			dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHint.hide();
				}
			});
			dialogHint.setContentView(dialogView);
			dialogHint.show();
		}
	}
	
	// EventBus calls this on the main thread once per completed recorder deletion; type 0 means
	// video and any other value photo, matching DVR_VIDEO and DVR_PHOTO as passed to
	// DeleteDvrFile. Each event removes its position from the pending set and marks that row
	// deleted. For example, with positions 1 and 4 pending, the event for 1 leaves {4}, and the
	// event for 4 empties the set, posts DeleteFileUpdateEvent and closes the progress dialog.
	public void onEventMainThread(DeleteFileEvent event){
		int type = event.getType();
		final int position = event.getPosition();
		System.out.println("onEventMainThread(DeleteFileEvent):"+position);
		DeleteFileManager.getInstance().remove(position);
		if(type == 0){
			dvrVideoList.get(position).setDelete(true);
			dvrVideoAdapter.notifyDataSetChanged();
		}else{
			dvrPhotoList.get(position).setDelete(true);
			dvrPhotoAdapter.notifyDataSetChanged();
		}
		if(DeleteFileManager.getInstance().isEmpty()){
			DeleteFileUpdateEvent e = new DeleteFileUpdateEvent();
			e.setType(type);
			EventBus.getDefault().post(e);
			cancelDialog();
		}
	}
	
	// Confirm-button handler bound to the list and tab type that were current when the
	// confirmation was built.
	class DeleteListener implements View.OnClickListener{
		List<VideoPhotoEditModel> list;
		int type ;
		public DeleteListener(List<VideoPhotoEditModel> list ,int type) {
			this.list = list;
			this.type = type;
		}
		@Override
		public void onClick(View v) {
			if(dialogHint!=null){
				dialogHint.cancel();
				dialogHint = null;
			}
			// Local deletions run synchronously: each selected file is removed, the tab is
			// reloaded if anything was deleted, and the update event is posted right away.
			if(type != DVR_VIDEO && type != DVR_PHOTO){
				boolean flag = false;//判断是否删除了本地文件
				for (int i = 0; i < list.size(); i++) {
					VideoPhotoEditModel vm = list.get(i);
					if (vm.isSelect()) {
						showDialog();
						String NAME = vm.getName();
						carmera.DeleteLocalFile(NAME);
						flag = true;
						// Child 1 visible is the select-all control's not-all-selected look, the
						// same state selectAll leaves after deselecting everything.
						selectall.getChildAt(0).setVisibility(View.GONE);
	        			selectall.getChildAt(1).setVisibility(View.VISIBLE);
					}
				}
				if(flag){
					System.out.println("DeleteFileEvent local");
					loadData(type);
				}
				DeleteFileUpdateEvent event = new DeleteFileUpdateEvent();
				event.setType(type);
				EventBus.getDefault().post(event);
				cancelDialog();
			}else{
				for (int i = 0; i < list.size(); i++) {
					VideoPhotoEditModel vm = list.get(i);
					if (vm.isSelect()) {
						// Each index is added to the pending set before its remote delete is
						// issued, so the DeleteFileEvent for it always finds an entry to remove
						// and the set empties only after the last one.
						DeleteFileManager.getInstance().add(i);
						showDialog();
						String NAME = vm.getName();
						carmera.DeleteDvrFile(NAME,type,i);
						selectall.getChildAt(0).setVisibility(View.GONE);
	        			selectall.getChildAt(1).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	// *开始下载数据文件*/
	private void downloadFile(View img, LinearLayout selectAllLayout) {
		// Same as downloadFilesAt, but it walks every row of the tab and acts on each selected
		// one; its download flag is flipped, so a row that was already downloading becomes not
		// downloading.
		int type = getCurrentType(currentSelectDir,currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:
			if (!checkHasSelect(dvrVideoList)) {
				Toast.makeText(this, R.string.select_file, Toast.LENGTH_SHORT).show();
			} else {
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				for (int i = 0; i < dvrVideoList.size(); i++) {
					VideoPhotoEditModel vm = dvrVideoList.get(i);
					if (vm.isSelect() == true) {
						vm.setProgressVisable(true);
						String NAME = vm.getName();
						if (carmera.GetLocalMovicesEdit().toString().contains(NAME)) {
							showWarningDialog(CarmeraPhotoEditActivity.this, NAME, dvrVideoAdapter,i, dvrVideoList, null, 0,img,selectAllLayout);
						} else {
							carmera.downloadingFile(
									CarmeraPhotoEditActivity.this, NAME,
									dvrVideoAdapter, i,
									dvrVideoList, null, 0,img,selectAllLayout,1);
						}
						dvrVideoList.get(i).setDownload(
								!dvrVideoList.get(i).isDownload());
					} else {
						vm.setProgressVisable(false);
					}
					dvrVideoAdapter.notifyDataSetChanged();
				}
			}
			break;
		case DVR_PHOTO:
			if (!checkHasSelect(dvrPhotoList)) {
				Toast.makeText(this, R.string.select_file, Toast.LENGTH_SHORT).show();
			} else {
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				for (int i = 0; i < dvrPhotoList.size(); i++) {
					VideoPhotoEditModel vm = dvrPhotoList.get(i);
					if (vm.isSelect() == true) {
						vm.setProgressVisable(true);
						String NAME = vm.getName();
						if (carmera.GetLocalPhotosEdit().toString().contains(NAME)) {
							showWarningDialog(CarmeraPhotoEditActivity.this, NAME, dvrPhotoAdapter,i, dvrPhotoList, null, 1,img,selectAllLayout);
						} else {
							carmera.downloadingFile(
									CarmeraPhotoEditActivity.this, NAME,
									dvrPhotoAdapter, i, dvrPhotoList, null, 1,img,selectAllLayout,1);
						}
						dvrPhotoList.get(i).setDownload(
								!dvrPhotoList.get(i).isDownload());
					} else {
						vm.setProgressVisable(false);
					}
					dvrPhotoAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}
	
	
	// Shared by all open warning dialogs: each new dialog sets it to the last index of dialogList,
	// and each OK or cancel click dismisses the dialog at that index and decrements it.
	private int size;
	// Because size is shared, clicks close dialogs from the newest back to the oldest, whichever
	// dialog was clicked. For example, three prompts raised in one loop set size to 2, and three
	// clicks dismiss indices 2, 1 and 0. The type argument chooses the video or photo list and
	// adapter fields.
	private void showWarningDialog(final CarmeraPhotoEditActivity activity,
			final String name, final MyEditAdapter adapter, final int position,
			final List<VideoPhotoEditModel> modelList, final Object extra,
			final int type,final View anchorView,final LinearLayout selectAllLayout) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_warning, null);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show(); 
		dialogList.add(dialog);
		Button bt_ok = (Button) dialogView.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button) dialogView.findViewById(R.id.btn_quxiao);
		TextView tv_hint = (TextView) dialogView.findViewById(R.id.tv_hint);

		// The file name is put in front of the hint text from the layout.
		tv_hint.setText(name + tv_hint.getText().toString());
		
		size = dialogList.size()-1;
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(size>=0){
					dialogList.get(size).dismiss();
					size--;
				}
				// OK starts the download over the existing local copy for this row and keeps the
				// label on cancel-all.
				if (type == 0) {
					carmera.downloadingFile(CarmeraPhotoEditActivity.this,
							name, dvrVideoAdapter, position, dvrVideoList,
							null, 0,anchorView,selectAllLayout,1);
				} else if (type == 1) {
					carmera.downloadingFile(CarmeraPhotoEditActivity.this,
							name, dvrPhotoAdapter, position, dvrPhotoList,
							null, 1,anchorView,selectAllLayout,1);
				}
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(size>=0){
					dialogList.get(size).dismiss();
					size--;
				}
				// True once the last open prompt was just closed: the label goes back to download,
				// the dialog list is emptied and the select-all control returns to its
				// not-all-selected look.
				if(size+1 == 0){
					download_text.setText(getResources().getString(R.string.download));
					dialogList.removeAll(dialogList);
					selectAllLayout.getChildAt(0).setVisibility(View.GONE);
	    			selectAllLayout.getChildAt(1).setVisibility(View.VISIBLE);
				}
				// Cancel deselects this row and clears its progress and download flags, undoing
				// what the download loop set for it.
				if (type == 0) {
					dvrVideoList.get(position).setSelect(false);
					dvrVideoList.get(position).setProgressVisable(false);
					dvrVideoList.get(position).setDownload(false);
					dvrVideoAdapter.notifyDataSetChanged();
				} else if (type == 1) {
					dvrPhotoList.get(position).setSelect(false);
					dvrPhotoList.get(position).setProgressVisable(false);
					dvrPhotoList.get(position).setDownload(false);
					dvrPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	// Returns at the first selected item; an empty list gives false.
	private boolean checkHasSelect(List<VideoPhotoEditModel> list) {
		for (VideoPhotoEditModel vm : list) {
			if (vm.isSelect())
				return true;
		}
		return false;
	}
	
	// The two children of the select-all layout hold the toggle state: child 0 visible means
	// everything is selected. A click while child 0 is visible hides it, shows child 1 and
	// deselects all; otherwise the reverse happens and all are selected.
	private void selectAll(View img) {
		boolean isAll;
		LinearLayout selectLayout = (LinearLayout)img;
		if(selectLayout.getChildAt(0).getVisibility() == View.VISIBLE){
			selectLayout.getChildAt(0).setVisibility(View.GONE);
			selectLayout.getChildAt(1).setVisibility(View.VISIBLE);
			isAll = false;
		}else{
			selectLayout.getChildAt(1).setVisibility(View.GONE);
			selectLayout.getChildAt(0).setVisibility(View.VISIBLE);
			isAll = true;
		}
		int type = getCurrentType(currentSelectDir,currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:
			setSelectAllOrNot(dvrVideoList ,isAll);
			dvrVideoAdapter.notifyDataSetChanged();
			break;
		case DVR_PHOTO:
			setSelectAllOrNot(dvrPhotoList ,isAll);
			dvrPhotoAdapter.notifyDataSetChanged();
			break;
		case LOCAL_VIDEO:
			setSelectAllOrNot(localVideoList ,isAll);
			localVideoAdapter.notifyDataSetChanged();
			break;
		case LOCAL_PHOTO:
			setSelectAllOrNot(localPhotoList ,isAll);
			localPhotoAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	// Sets every item of the list to the same selection state; an empty list is left as is.
	private void setSelectAllOrNot(List<VideoPhotoEditModel> list ,boolean isAll){
		for (VideoPhotoEditModel vm : list) {
			vm.setSelect(isAll);
		}
	}
	
	// Does nothing if the chosen tab is already current. For example, moving from DVR_VIDEO to an
	// empty DVR_PHOTO that is not loading sets dvrPhotoLoading and fetches; if that list already
	// has rows or is loading, it only swaps visibility. A tab whose last fetch returned no files
	// has its flag cleared, so returning to it fetches again.
	private void check2LoadData(){
		int type = getCurrentType(currentSelectDir,currentSelectFileType);
		if(type == currentType){
			System.out.println("在当前页面了");
			return;
		}else{
			currentType = type;
		}
		switch (type) {
		case DVR_VIDEO:
			if(dvrVideoList.isEmpty() && !dvrVideoLoading){
				//需要加载dvrVideoList数据
				dvrVideoLoading = true;
			}else{
				//dvrVideoList有数据或正在加载
				System.out.println("dvrVideoList有数据了");
				shiftListView(type);
				return;
 			}
			break;
		case DVR_PHOTO:
			if(dvrPhotoList.isEmpty() && !dvrPhotoLoading){
				//需要加载dvrPhotoList数据
				dvrPhotoLoading = true;
			}else{
				//dvrPhotoList有数据或正在加载
				System.out.println("dvrPhotoList有数据了");
				shiftListView(type);
				return;
 			}
			break;
		case LOCAL_VIDEO:
			if(localVideoList.isEmpty() && !localVideoLoading){
				//需要加载localVideoList数据
				localVideoLoading = true;
			}else{
				//localVideoList有数据或正在加载
				System.out.println("localVideoList有数据了");
				shiftListView(type);
				return;
 			}
			break;
		case LOCAL_PHOTO:
			if(localPhotoList.isEmpty() && !localPhotoLoading){
				//需要加载localPhotoList数据
				localPhotoLoading = true;
			}else{
				//localPhotoList有数据或正在加载
				System.out.println("localPhotoList有数据了");
				shiftListView(type);
				return;
 			}
			break;
		}
		loadData(type);
	}

	/**
	 * 切换listview
	 * @param type
	 */
	private void shiftListView(int type){
		for (int i = 0; i < listviewArray.length; i++) {
			if(i == type){
				listviewArray[i].setVisibility(View.VISIBLE);
			}else{
				listviewArray[i].setVisibility(View.GONE);
			}
		}
	}
	
	
	 // Child 1 of each switch layout is its underline bar: the chosen switch gets the highlight
	 // colour on text and bar, the other gets grey.
	 private void showVideoSwitch(View v){
		 ((TextView)v.findViewById(R.id.video_text)).setTextColor(Color.parseColor("#71003E"));
		 ((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.parseColor("#71003E"));
		 ((TextView)photoSwitch.findViewById(R.id.photo_text)).setTextColor(0xff848484);
		 photoSwitch.getChildAt(1).setBackgroundColor(0xff848484);
	 }
	 
	 private void showPhotoSwitch(View v){
		 ((TextView)v.findViewById(R.id.photo_text)).setTextColor(Color.parseColor("#71003E"));
		 ((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.parseColor("#71003E"));
		 ((TextView)videoSwitch.findViewById(R.id.video_text)).setTextColor(0xff848484);
		 videoSwitch.getChildAt(1).setBackgroundColor(0xff848484);
	 }
	 
    // Marks the recorder directory as chosen through text colours and the two folder icons;
    // showLocalFileSwitch does the reverse.
    private void showDRVFileSwitch(View v){
    	((TextView)findViewById(R.id.local_text)).setTextColor(0xff848484);
		((TextView)findViewById(R.id.dvr_text)).setTextColor(Color.parseColor("#71003E"));
		
		((ImageView)findViewById(R.id.dvr_image)).setImageResource(R.drawable.floder2);
		((ImageView)findViewById(R.id.local_image)).setImageResource(R.drawable.floder);
    }
    private void showLocalFileSwitch(View v){
    	((TextView)findViewById(R.id.local_text)).setTextColor(Color.parseColor("#71003E"));
		((TextView)findViewById(R.id.dvr_text)).setTextColor(0xff848484);
		
		((ImageView)findViewById(R.id.dvr_image)).setImageResource(R.drawable.floder);
		((ImageView)findViewById(R.id.local_image)).setImageResource(R.drawable.floder2);
    }
	
	// Receives the recorder video listing requested by loadData.
	AsyncHttpResponseHandler dvrVideohandler = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			// On failure the spinner is replaced by the video list, which stays empty, and the
			// loading flag is cleared so the next switch to this tab fetches again.
			MyDialog2.Hide();
			loading.setVisibility(View.GONE);
			dvr_video_listview.setVisibility(View.VISIBLE);
			dvrVideoLoading = false;
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] buffer) {
			try {
				// Only status 200 is processed; any other success status leaves the spinner shown
				// and the loading flag set.
				if (arg0 == 200) {
					dvrVideoList.clear();
					
					// Decoded with the platform default charset.
					String response = new String(buffer);
					// Names and sizes are extracted separately from the same text and paired by
					// position; pairing stops at the shorter list. For example, 5 names and 4
					// sizes give 4 models.
					List<String> list = match(response);
					List<String> list_size = matchFloat(response);
					
					int count = list.size();
					if(list == null || list.isEmpty()){
						//响应中没有文件
						loading.setVisibility(View.GONE);
						dvr_video_listview.setVisibility(View.VISIBLE);
						dvrVideoLoading = false;
					}else{
						for (int i = 0; i < count; i++) {
							if(i < list_size.size()){
								VideoPhotoEditModel model = new VideoPhotoEditModel(list.get(i), "", list_size.get(i));
								dvrVideoList.add(model);
							}else{
								break;
							}
						}
						
						
						
						// Sorted newest first by the timestamp in each file name.
						dvrVideoList = sortList(dvrVideoList,0);
						dvrVideoAdapter.notifyDataSetChanged();
						
						loading.setVisibility(View.GONE);
						dvr_video_listview.setVisibility(View.VISIBLE);
						dvrVideoLoading = false;
					}
				}
			} catch (Exception e) { 
			}
		}
	};

	// Same flow as dvrVideohandler for the recorder photo listing; failures print their stack
	// trace and parse exceptions are logged.
	AsyncHttpResponseHandler dvrPhotohandler = new AsyncHttpResponseHandler() {
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			arg3.printStackTrace();
			MyDialog2.Hide();
			loading.setVisibility(View.GONE);
			dvr_photo_listview.setVisibility(View.VISIBLE);
			dvrPhotoLoading = false;
		};

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] buffer) {
			try {
				if (arg0 == 200) {
					dvrPhotoList.clear();
					
					String response = new String(buffer);
					List<String> list = match(response);
					List<String> list_size = matchFloat(response);
					
					int count = list.size();
					if(list == null || list.isEmpty()){
						//响应中没有文件
						loading.setVisibility(View.GONE);
						dvr_photo_listview.setVisibility(View.VISIBLE);
						dvrPhotoLoading = false;
					}else{
						for (int i = 0; i < count; i++) {
							if(i < list_size.size()){
								VideoPhotoEditModel model = new VideoPhotoEditModel(list.get(i), "", list_size.get(i));
								dvrPhotoList.add(model);
							}else{
								break;
							}
						}
						dvrPhotoList = sortList(dvrPhotoList,1);
						dvrPhotoAdapter.notifyDataSetChanged();
						
						loading.setVisibility(View.GONE);
						dvr_photo_listview.setVisibility(View.VISIBLE);
						dvrPhotoLoading = false;
					}
				}
			} catch (Exception e) {
				Log.d("dvrPhotohandler wellarel.carmera.file", String.valueOf(e.getMessage()));
			}
		}
	};
	


	
	// Returns the inner text of every <b> element whose text, uppercased, ends in .MOV or .JPG;
	// both types are kept whichever listing is parsed. For example, "<b class=x>clip.mov</b>"
	// yields "clip.mov".
	public static List<String> match(String str) {

		List<String> list = new ArrayList<String>();

		String reg  = "<b[^>]*>([^<]*)</b>";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);
		while (m.find()) {

			String item = m.group(1);
				if(item.toUpperCase().endsWith(".MOV") || item.toUpperCase().endsWith(".JPG")){
					list.add(item);
				}
		}

		return list;
	}

	// Finds size strings of 1 to 4 digits, a dot, 1 to 4 digits, an optional space and two
	// letters. "12.5 MB" and "3.25MB" match; "1024 KB" does not, because the dot is required.
	public static List<String> matchFloat(String str) {

		List<String> list = new ArrayList<String>();

		String reg = "[0-9]{1,4}\\.[0-9]{1,4} ?[A-Za-z][A-Za-z]";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);
		while (m.find()) {

			String item = m.group();
			list.add(item);
		}

		return list;
	}
	
	// Sorts in place and returns the same list, or null for a null or empty list or if sorting
	// throws. The timestamp comes from the name: cut at the last underscore, remove the remaining
	// underscores and read the first 14 characters as year, month, day, hour, minute and second. A
	// name "YYYYMMDD_HHMMSS_N.JPG" becomes "YYYYMMDDHHMMSS", then "YYYY-MM-DD HH:MM:SS". A name
	// with no underscore or fewer than 14 characters before the last one throws out of the loop,
	// which sits outside the try.
	public static List<VideoPhotoEditModel> sortList(List<VideoPhotoEditModel> list,int type){
		if(list==null||list.isEmpty()){return null;}
		for (int i = 0; i < list.size(); i++) {
			String name = list.get(i).getName();
			String substring = name.substring(0, name.lastIndexOf("_"));
			String s = substring.replace("_", "");
			String time = "";
			time += s.substring(0,4)+"-"+s.substring(4,6)+"-"+s.substring(6,8)+" ";
			time += s.substring(8,10)+":"+s.substring(10,12)+":"+s.substring(12,14);
			list.get(i).setTimestamp(Long.parseLong(FileManager.dateToTimestamp(time)));
		}
		try {
			Collections.sort(list,new Comparator<VideoPhotoEditModel>() {
				@Override
				public int compare(VideoPhotoEditModel lhs,VideoPhotoEditModel rhs) {
					// A positive difference returns -1, so later timestamps sort first.
					long l = lhs.getTimestamp()-rhs.getTimestamp();
					return l > 0 ? -1 : (l == 0 ? 0 : 1);
				}
			});
		} catch (Exception e) {
			list = null;
		}
		return list;
	}
	
	// Removes every whitespace character; "\s*" also matches empty runs, which replaceAll leaves
	// as no-ops. For example "a b\tc" becomes "abc". Null and empty input are returned unchanged.
	public static String  getStringNoBlank(String str) {
        if(str!=null && !"".equals(str)) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            String strNoBlank = m.replaceAll("");
            return strNoBlank;
        }else {
            return str;
        }
    }
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register in onCreate so EventBus stops delivering delete events to this
		// destroyed screen.
		EventBus.getDefault().unregister(this);
	}
	
	public enum Type{ }

}
