/*
 * Shows a photo and video album with four lists: camera videos, camera photos, local videos and
 * local photos. A pair of tab selections (camera or local, video or photo) maps to one of four
 * type codes, and only that list is shown. Camera lists come from HTML that a Carmera object
 * fetches over HTTP; the file names and sizes are pulled out with regular expressions. Local lists
 * come straight from Carmera and are refreshed through a main-thread Handler. EventBus events
 * reload a list after a delete or download, show a share prompt and run the share through
 * ShareDvrUtil.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.bll.Carmera;
import com.wellarel.core.AppConfig;
import com.wellarel.core.MyDialog2;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

 @SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CarmeraPhotoManagerActivity extends BaseActivity {
	// The four type codes 0–3 also index listviewArray and key the adapters, so their values and
	// the array order must stay in step.
	public static final int DVR_VIDEO = 0;
	public static final int DVR_PHOTO = 1;
	private static final int LOCAL_VIDEO = 2;
	private static final int LOCAL_PHOTO = 3;
	private LinearLayout videoSwitch;
	private LinearLayout photoSwitch;
	private LinearLayout drvFileSwitch;
	private LinearLayout localFileSwitch;
	private LinearLayout loading;
	// Each list is the backing data of one adapter; toLoad clears it before each reload.
	private List<VideoPhotoModel> dvrVideoList = new ArrayList<VideoPhotoModel>();
	private List<VideoPhotoModel> dvrPhotoList = new ArrayList<VideoPhotoModel>();
	private List<VideoPhotoModel> localVideoList = new ArrayList<VideoPhotoModel>();
	private List<VideoPhotoModel> localPhotoList = new ArrayList<VideoPhotoModel>();

	private ListView dvr_video_listview;
	private ListView dvr_photo_listview;
	private ListView local_video_listview;
	private ListView local_photo_listview;
	// Holds the four list views in type-code order, so shiftListView can compare an index directly
	// with a type code.
	private ListView[] listviewArray;

	private MyAdapter dvrVideoAdapter;
	private MyAdapter dvrPhotoAdapter;
	private MyAdapter localVideoAdapter;
	private MyAdapter localPhotoAdapter;
	// Each flag is set by check2LoadData when a fetch starts and cleared when its result or
	// failure arrives, so a tab switch does not start a second fetch while one is running.
	private boolean dvrVideoLoading = false;
	private boolean dvrPhotoLoading = false;
	private boolean localVideoLoading = false;
	private boolean localPhotoLoading = false;
	// True only between onResume and onPause, so the camera-closed warning is not shown while the
	// activity is in the background.
	private boolean isPresent = true;
	// currentSelectDir is 0 for camera and 1 for local, and currentSelectFileType is 0 for video
	// and 1 for photo; getCurrentType combines them.
	private int currentSelectDir = 0;
	private int currentSelectFileType = 0;
	// 1 while the camera-closed warning is open and 0 otherwise, so repeated broadcasts do not
	// stack dialogs.
	private int isShowDialog = 0;
	// The type code of the list now on screen, compared by check2LoadData and the update events.
	private int currentType = 0;
	private Carmera carmera = new Carmera();
	
	// Listens for the "dvr_close" broadcast and shows the warning only when the activity is in the
	// foreground and no warning is open.
	private BroadcastReceiver mBroadcastReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("dvr_close")&&isPresent
					&& isShowDialog==0){
				showWarmDialog();
			}
		}
	};

	// Created on the main thread as the activity is built, so its messages run there and may touch
	// views.
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The local loaders post these codes after filling the list; each case refreshes the
			// adapter, hides the spinner, shows that list and clears its loading flag.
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
		}
	};

	// initView must run before loadData, because loadData uses listviewArray and loading. The
	// starting type is camera video (0, 0).
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.album);

		EventBus.getDefault().register(this);
		initView();
		this.loading.setVisibility(View.VISIBLE);
		this.currentType = getCurrentType(this.currentSelectDir,
				this.currentSelectFileType);
		this.loadData(this.currentType);
		registerBoradcastReceiver();
	}

	// Paired with unregisterReceiver in onDestroy.
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("dvr_close");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	// The OK button is the only place that resets isShowDialog to 0.
	private void showWarmDialog() {
		isShowDialog = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CarmeraPhotoManagerActivity.this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_warm,
				null);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isShowDialog = 0;
			}
		});
		dialog.show();
	}

	// For example, dir 1 with fileType 0 gives LOCAL_VIDEO (2). Any nonzero value counts as local
	// or photo.
	private int getCurrentType(int dir, int fileType) {
		int type;
		if (dir == 0) {
			if (fileType == 0) {
				type = CarmeraPhotoManagerActivity.DVR_VIDEO;
			} else {
				type = CarmeraPhotoManagerActivity.DVR_PHOTO;
			}
		} else {
			if (fileType == 0) {
				type = CarmeraPhotoManagerActivity.LOCAL_VIDEO;
			} else {
				type = CarmeraPhotoManagerActivity.LOCAL_PHOTO;
			}
		}
		return type;
	}

	// Hides every list and shows the spinner; the loader's callback later reveals the list for its
	// type.
	private void loadData(int currentType) {
		this.loading.setVisibility(View.VISIBLE);
		for (int i = 0; i < listviewArray.length; i++) {
			listviewArray[i].setVisibility(View.GONE);
		}
		toLoad(currentType);
	}

	// Camera types start an asynchronous HTML fetch handled by dvrVideohandler or dvrPhotohandler.
	// Local types load at once. Unknown codes do nothing.
	private void toLoad(int currentType) {
		switch (currentType) {
		case DVR_VIDEO:
			this.dvrVideoList.clear();
			this.carmera.ReadMovieHTML(this.dvrVideohandler);
			break;
		case DVR_PHOTO:
			this.dvrPhotoList.clear();
			this.carmera.ReadPhotoHTML(this.dvrPhotohandler);
			break;
		case LOCAL_VIDEO:
			this.localVideoList.clear();
			loadLocalVideo();
			break;
		case LOCAL_PHOTO:
			this.localPhotoList.clear();
			loadLocalPhoto();
			break;
		default:
			break;
		}
	}

	// Called on the main thread, so the posted LOCAL_VIDEO message is handled only after this
	// method returns. By then addAll has filled the list for the adapter refresh.
	private void loadLocalVideo() {
		List<VideoPhotoModel> list = this.carmera.GetLocalMovices();
		this.mHandler
				.sendEmptyMessage(CarmeraPhotoManagerActivity.LOCAL_VIDEO);
		this.localVideoList.addAll(list);
	}

	// Follows the same ordering as loadLocalVideo, using the LOCAL_PHOTO message.
	private void loadLocalPhoto() {
		List<VideoPhotoModel> list = this.carmera.GetLocalPhotos();
		this.mHandler
				.sendEmptyMessage(CarmeraPhotoManagerActivity.LOCAL_PHOTO);
		this.localPhotoList.addAll(list);
	}

	// Sets the shared AppConfig path fields under external storage and creates each folder with
	// mkdirs when it is missing; mkdirs also creates missing parents.
	private void createFileDirs() {
		// 项目默认路径
		AppConfig.appDefaultPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/dazhichelian";
		// 图片下载路径
		AppConfig.appImagePath = AppConfig.appDefaultPath + "/image/";
		// 缓存路径
		AppConfig.appCachePath = AppConfig.appDefaultPath + "/cache/";
		AppConfig.appCarmeraImagePath = AppConfig.appDefaultPath
				+ "/carmera/image/";
		AppConfig.appCarmeraVideoPath = AppConfig.appDefaultPath
				+ "/carmera/video/";

		File file = new File(AppConfig.appImagePath);

		if (!file.exists()) {
			file.mkdirs();
		}

		File file1 = new File(AppConfig.appCachePath);

		if (!file1.exists()) {
			file1.mkdirs();
		}

		File file2 = new File(AppConfig.appCarmeraImagePath);

		if (!file2.exists()) {
			file2.mkdirs();
		}

		File file3 = new File(AppConfig.appCarmeraVideoPath);

		if (!file3.exists()) {
			file3.mkdirs();
		}
	}

	// Calls createFileDirs first so the AppConfig paths are set before anything else runs. It then
	// wires the tabs, builds listviewArray in type-code order and binds one adapter to each
	// backing list.
	private void initView() {
		createFileDirs();
		RelativeLayout photoLayout = (RelativeLayout) View.inflate(this,
				R.layout.activity_carmera_photo_v2, null);
		BaseContent.addView(photoLayout);
		RightLabel.setText(R.string.edit);
		RightLabel.setVisibility(View.VISIBLE);
		RightLabel.setOnClickListener(this);
		videoSwitch = (LinearLayout) findViewById(R.id.videoSwitch);
		photoSwitch = (LinearLayout) findViewById(R.id.photoSwitch);
		drvFileSwitch = (LinearLayout) findViewById(R.id.drvFileSwitch);
		localFileSwitch = (LinearLayout) findViewById(R.id.localFileSwitch);
		videoSwitch.setOnClickListener(this);
		photoSwitch.setOnClickListener(this);
		drvFileSwitch.setOnClickListener(this);
		localFileSwitch.setOnClickListener(this);
		loading = (LinearLayout) findViewById(R.id.loading);

		dvr_video_listview = (ListView) findViewById(R.id.dvr_video_listview);
		dvr_photo_listview = (ListView) findViewById(R.id.dvr_photo_listview);
		local_video_listview = (ListView) findViewById(R.id.local_video_listview);
		local_photo_listview = (ListView) findViewById(R.id.local_photo_listview);
		listviewArray = new ListView[] { dvr_video_listview,
				dvr_photo_listview, local_video_listview, local_photo_listview };

		
		// the first row is the header that opens the locked videos
		dvr_video_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Once the header is added, position 0 is the header row and opens the locked-video
			// screen. Data rows are shifted by one, so position 3 maps to dvrVideoList index 2.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				if (position == 0) {
					Intent intent = new Intent();
					intent.setClass(CarmeraPhotoManagerActivity.this,
							LockVideoActivity.class);
					startActivity(intent);
					
				}else{
					showWarningDialog(dvrVideoList, position-1, CarmeraPhotoManagerActivity.DVR_VIDEO);
				}
			}
		});
		
		dvr_photo_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				toActivity(dvrPhotoList, position, CarmeraPhotoManagerActivity.DVR_VIDEO);
			}
		});

		local_video_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long arg3) {
						toActivity(localVideoList, position, 1);
					}
				});

		local_photo_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long arg3) {
						toActivity(localPhotoList, position, 1);
					}
				});
		this.currentSelectDir = 0;
		this.currentSelectFileType = 0;
		initSwitchColor();
		this.dvrVideoList.clear();
		this.dvrPhotoList.clear();
		this.localVideoList.clear();
		this.localPhotoList.clear();
		this.dvrVideoAdapter = new MyAdapter(CarmeraPhotoManagerActivity.this,
				dvrVideoList, CarmeraPhotoManagerActivity.DVR_VIDEO);
		this.dvrPhotoAdapter = new MyAdapter(CarmeraPhotoManagerActivity.this,
				dvrPhotoList, CarmeraPhotoManagerActivity.DVR_PHOTO);
		this.localVideoAdapter = new MyAdapter(CarmeraPhotoManagerActivity.this,
				localVideoList, CarmeraPhotoManagerActivity.LOCAL_VIDEO);
		this.localPhotoAdapter = new MyAdapter(CarmeraPhotoManagerActivity.this,
				localPhotoList, CarmeraPhotoManagerActivity.LOCAL_PHOTO);
		dvr_video_listview.setAdapter(dvrVideoAdapter);
		dvr_photo_listview.setAdapter(dvrPhotoAdapter);
		local_video_listview.setAdapter(localVideoAdapter);
		local_photo_listview.setAdapter(localPhotoAdapter);
	}

	// Non-null while a share prompt is open; onEventMainThread checks it so that only one prompt
	// shows at a time.
	private AlertDialog mDialog = null;
	
	// EventBus calls this on the main thread for each ClickShareEvent. Events that arrive while a
	// prompt is open are dropped.
	public void onEventMainThread(ClickShareEvent event) {
		if (mDialog == null) {
			this.showShareHintDialog(event);
		}
	}

	// Both values are rounded to two decimals with half-down rounding, and only a strictly greater
	// value returns true. For example, "20.005" rounds to 20.00 and is not larger than "20.00". A
	// string that is not a number throws NumberFormatException.
	private boolean isLarge(String s1, String s2) {
		BigDecimal b1 = new BigDecimal(s1).setScale(2, BigDecimal.ROUND_HALF_DOWN);
		BigDecimal b2 = new BigDecimal(s2).setScale(2, BigDecimal.ROUND_HALF_DOWN);
		return b1.compareTo(b2) == 1;
	}

	// Shows the prompt first and then fills its text and buttons. The size text has "MB" and
	// spaces removed, so "25.3 MB" becomes "25.3" before it goes to isLarge.
	private void showShareHintDialog(final ClickShareEvent event) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_share_hint,
				null);
		mDialog = builder.create();
		mDialog.setView(view, 0, 0, 0, 0);
		mDialog.show();

		String temp = event.getSize().replace("MB", "").replace(" ", "");
		String hint = "";
		if (isLarge(temp, "20.00")) {
			hint = "";
		}

		TextView if_share = (TextView) view.findViewById(R.id.if_share);
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button) view.findViewById(R.id.btn_quxiao);

		if (event.getShareType() == 0) {
			if_share.setText(hint + "\u0237\ufffd\ufffd\ufffd\ufffd\ufffd?\u03a2\ufffd\ufffd");
		} else {
			if_share.setText(hint + "");
		}
		// OK dismisses the prompt, starts the share and only then clears mDialog, so another
		// prompt cannot open until the share call has returned.
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					dealShareClick(event);
					mDialog = null;
				}
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});
	}

	private void dealShareClick(ClickShareEvent event) {

		int shareType = event.getShareType();
		int type = event.getWhichDvr();
		String fileName = event.getFileName();
		String localPath = event.getPath();

		String path = (fileName.endsWith(".MOV") ? "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/"
				: "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/") + fileName;
		// Marks the app as sharing; ShareCommunityOverEvent clears the flag.
		VLCApplication.getAppContext().setShareDvr(true);
		sharedvr.setShareType(shareType);

		switch (type) {
		case DVR_VIDEO:
			 sharedvr.downLoadFile(ShareDvrUtil.DOWNLOAD_VIDEO_FILE, path, sharedvr);
			break;
		case DVR_PHOTO:
			 sharedvr.downLoadFile(ShareDvrUtil.DOWNLOAD_PICTURE_FILE, path, sharedvr);
			break;
		case LOCAL_VIDEO:
			// Clears any earlier cancel request before a local share starts.
			sharedvr.setCancelRequest(false);
			sharedvr.toShareVideo(localPath);
			break;
		case LOCAL_PHOTO:
			sharedvr.setCancelRequest(false);
			sharedvr.toSharePic(localPath);
			break;
		}
	}

	public void onEventMainThread(ShareCommunityOverEvent event) {
		VLCApplication.getAppContext().setShareDvr(false);
	}

	/**
	 * 跳转到观看照片或视频界面
	 */
	private void toActivity(List<VideoPhotoModel> list, int position, int type) {
		// The position must be a valid index into list; list.get throws otherwise.
		VideoPhotoModel model = list.get(position);
		String filename = model.getName();
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("name", filename);
		// A name ending in ".mov" in any case opens the movie viewer. Any other name opens the
		// photo viewer with the names of the whole list, so the viewer can page through them.
		if (filename.toLowerCase().endsWith(".mov")) {
			intent.setClass(CarmeraPhotoManagerActivity.this,
					CarmerMoiveViewActivity.class);
		} else {
			ArrayList<String> nameList = new ArrayList<String>();
			for (int i = 0; i < list.size(); i++) {
				nameList.add(list.get(i).getName());
			}
			intent.putStringArrayListExtra("list", nameList);
			intent.setClass(CarmeraPhotoManagerActivity.this,
					PhotoViewerActivity.class);
		}
		startActivity(intent);
	}

	// Handles the camera video index page. On failure it drops the spinner and shows the list as
	// it is.
	AsyncHttpResponseHandler dvrVideohandler = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			MyDialog2.Hide();
			loading.setVisibility(View.GONE);
			dvr_video_listview.setVisibility(View.VISIBLE);
			dvrVideoLoading = false;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				if (statusCode == 200) {
					dvrVideoList.clear();
					String result = new String(responseBody);
					if (TextUtils.isEmpty(result)) {
						Util.showPrintMsg(getResources().getString(
								R.string.no_data));
					} else {
						Util.showPrintMsg("dvrVideohandler:" + result);
						// match returns file names and matchFloat returns size strings, and these
						// are paired by index. With 3 names and 2 sizes, only 2 models are built.
						List<String> list = match(result);
						List<String> list_size = matchFloat(result);
						int count = list.size();
						if (list == null || list.isEmpty()) {
							loading.setVisibility(View.GONE);
							dvr_video_listview.setVisibility(View.VISIBLE);
							dvrVideoLoading = false;
							Util.showShortToast(CarmeraPhotoManagerActivity.this,
									getResources().getString(R.string.no_data));
						} else {
							for (int i = 0; i < count; i++) {
								if (i >= list_size.size()) {
									break;
								}
								VideoPhotoModel model = new VideoPhotoModel(
										list.get(i), "", list_size.get(i));
								dvrVideoList.add(model);
							}
							// The sorted list returned by FileManager.sortList replaces the field.
							dvrVideoList = FileManager.sortList(dvrVideoList, 0);
							View view = LayoutInflater.from(
									CarmeraPhotoManagerActivity.this).inflate(
									R.layout.header, null);
							// The header is added only once, so later reloads do not stack header
							// rows. This keeps the position-1 offset in the click handler correct.
							if (dvr_video_listview.getHeaderViewsCount() == 0)
								dvr_video_listview.addHeaderView(view);

							dvrVideoAdapter.notifyDataSetChanged();
							loading.setVisibility(View.GONE);
							dvr_video_listview.setVisibility(View.VISIBLE);
							dvrVideoLoading = false;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	private ShareDvrUtil sharedvr = new ShareDvrUtil(this);

	/**
	 * 图片url获取
	 */
	AsyncHttpResponseHandler dvrPhotohandler = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			error.printStackTrace();
			MyDialog2.Hide();
			loading.setVisibility(View.GONE);
			dvr_photo_listview.setVisibility(View.VISIBLE);
			dvrPhotoLoading = false;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (statusCode == 200) {
				// match never returns null, so only the isEmpty test can take the no-data branch.
				System.out.println("dvrPhotohandler==");
				try {
					dvrPhotoList.clear();
					String result = new String(responseBody);
					List<String> list = match(result);
					List<String> list_size = matchFloat(result);
					int count = list.size();

					if (list == null || list.isEmpty()) {
						System.out.println("FileManager.sortList null");
						loading.setVisibility(View.GONE);
						dvr_photo_listview.setVisibility(View.VISIBLE);
						dvrPhotoLoading = false;
						Util.showShortToast(CarmeraPhotoManagerActivity.this, getResources().getString(
								R.string.no_data));
					} else {
						for (int i = 0; i < count; i++) {
							if (i >= list_size.size()) {
								break;
							}
							VideoPhotoModel model = new VideoPhotoModel(
									list.get(i), "", list_size.get(i));
							dvrPhotoList.add(model);
						}
						dvrPhotoList = FileManager.sortList(dvrPhotoList, 0);
						dvrPhotoAdapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						dvr_photo_listview.setVisibility(View.VISIBLE);
						dvrPhotoLoading = false;

					}

				} catch (Exception e) {
					Log.d("dvrPhotohandler wellarel.carmera.file", String.valueOf(e.getMessage()));
				}
			}

		}
	};

	// isPresent tracks visibility for the broadcast receiver.
	@Override
	protected void onResume() {
		super.onResume();
		isPresent = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPresent = false;
	}

	// The edit label opens the edit screen with the current selection. Each tab updates one half
	// of the selection, restyles its tabs and then lets check2LoadData decide whether to fetch.
	@Override
	public void onClick(View view) {
		super.onClick(view);
		int cid = view.getId();
		if (cid == RightLabel.getId()) {
			Intent intent = new Intent();
			intent.putExtra("currentSelectFileType", currentSelectFileType);
			intent.putExtra("currentSelectDir", currentSelectDir);
			intent.setClass(CarmeraPhotoManagerActivity.this,
					CarmeraPhotoEditActivity.class);
			startActivity(intent);
		} else {
			if (cid == R.id.videoSwitch) {
				this.currentSelectFileType = 0;
				showVideoSwitch(view);
			} else if (cid == R.id.photoSwitch) {
				this.currentSelectFileType = 1;
				showPhotoSwitch(view);
			} else if (cid == R.id.drvFileSwitch) {
				this.currentSelectDir = 0;
				showDRVFileSwitch(view);
			} else if (cid == R.id.localFileSwitch) {
				this.currentSelectDir = 1;
				showLocalFileSwitch(view);
			}
			check2LoadData();
		}
	}

	// Does nothing when the type is unchanged. If the list already has rows or is still loading,
	// it just shows that list. Otherwise it sets the loading flag and reloads through loadData.
	private void check2LoadData() {
		int type = getCurrentType(this.currentSelectDir,
				this.currentSelectFileType);
		if (type == this.currentType) {
			System.out.println("");
		} else {
			this.currentType = type;
			switch (type) {
			case DVR_VIDEO:
				if (!this.dvrVideoList.isEmpty() || this.dvrVideoLoading) {
					System.out.println("");
					shiftListView(type);
					return;
				} else {
					this.dvrVideoLoading = true;
				}
				break;
			case DVR_PHOTO:
				if (!this.dvrPhotoList.isEmpty() || this.dvrPhotoLoading) {
					System.out.println("");
					shiftListView(type);
					return;
				} else {
					this.dvrPhotoLoading = true;
				}
				break;
			case LOCAL_VIDEO:
				if (!this.localVideoList.isEmpty() || this.localVideoLoading) {
					shiftListView(type);
					return;
				} else {
					this.localVideoLoading = true;
				}
				break;
			case LOCAL_PHOTO:
				if (!this.localPhotoList.isEmpty() || this.localPhotoLoading) {
					shiftListView(type);
					return;
				} else {
					this.localPhotoLoading = true;
				}
				break;
			}
			loadData(type);
		}
	}

	// Works only because listviewArray is in type-code order; for example, type 2 shows
	// local_video_listview and hides the other three.
	private void shiftListView(int currentType) {
		for (int i = 0; i < listviewArray.length; i++) {
			if (i == currentType) {
				listviewArray[i].setVisibility(View.VISIBLE);
			} else {
				listviewArray[i].setVisibility(View.GONE);
			}
		}
	}

	// Styles the tabs to match currentSelectFileType; it runs after initView resets the selection
	// to 0.
	private void initSwitchColor(){
		if(currentSelectFileType == 0){
			showVideoSwitch(videoSwitch);
		}else{
			showPhotoSwitch(photoSwitch);
		}
	}

	// Highlights the video tab's text and its child at index 1, and greys the same parts of the
	// photo tab.
	private void showVideoSwitch(View view) {
		((TextView) view.findViewById(R.id.video_text)).setTextColor(Color
				.parseColor("#71003E"));
		((LinearLayout) view).getChildAt(1).setBackgroundColor(
				Color.parseColor("#71003E"));
		((TextView) photoSwitch.findViewById(R.id.photo_text)).setTextColor(Color.rgb(0x84, 0x84, 0x84)); // 0x848484
		photoSwitch.getChildAt(1).setBackgroundColor(Color.rgb(0x84, 0x84, 0x84));
	}

	// Mirrors showVideoSwitch, highlighting the photo tab and greying the video tab.
	private void showPhotoSwitch(View view) {
		((TextView) view.findViewById(R.id.photo_text)).setTextColor(Color
				.parseColor("#71003E"));
		((LinearLayout) view).getChildAt(1).setBackgroundColor(
				Color.parseColor("#71003E"));
		((TextView) videoSwitch.findViewById(R.id.video_text)).setTextColor(Color.rgb(0x84, 0x84, 0x84)); // 0x848484
		videoSwitch.getChildAt(1).setBackgroundColor(Color.rgb(0x84, 0x84, 0x84));
	}

	// Swaps the text colours and folder icons so that the camera side is highlighted; the view
	// argument is not read.
	private void showDRVFileSwitch(View view) {
		((TextView) findViewById(R.id.local_text)).setTextColor(Color.rgb(0x84, 0x84, 0x84));
		((TextView) findViewById(R.id.dvr_text)).setTextColor(Color
				.parseColor("#71003E"));
		((ImageView) findViewById(R.id.dvr_image))
				.setImageResource(R.drawable.floder2);
		((ImageView) findViewById(R.id.local_image))
				.setImageResource(R.drawable.floder);
	}

	// Mirrors showDRVFileSwitch, highlighting the local side.
	private void showLocalFileSwitch(View view) {
		((TextView) findViewById(R.id.local_text)).setTextColor(Color
				.parseColor("#71003E"));
		((TextView) findViewById(R.id.dvr_text)).setTextColor(Color.rgb(0x84, 0x84, 0x84));
		((ImageView) findViewById(R.id.dvr_image))
				.setImageResource(R.drawable.floder);
		((ImageView) findViewById(R.id.local_image))
				.setImageResource(R.drawable.floder2);
	}

	// ///////////正则///////////////////

	public static List<String> match(String source) {
		// Takes the text of each <b>…</b> element and keeps only names ending in .MOV or .JPG in
		// any case, in page order.
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile("<b[^>]*>([^<]*)</b>");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String r = m.group(1);
			if (r.toUpperCase().endsWith(".MOV")
					|| r.toUpperCase().endsWith(".JPG")) {
				list.add(r);
			}
		}
		return list;
	}

	public static List<String> matchFloat(String source) {
		List<String> list = new ArrayList<String>();
		// Matches 1–4 digits, a dot, 1–4 digits, an optional space and two letters, such as "12.5
		// MB" or "1024.75KB". A size without a decimal point is not matched.
		Pattern p = Pattern.compile("[0-9]{1,4}\\.[0-9]{1,4} ?[A-Za-z][A-Za-z]");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String r = m.group();
			list.add(r);
		}
		return list;
	}

	// Removes all whitespace, including tabs and line breaks. Null and empty input are returned
	// unchanged.
	public static String getStringNoBlank(String str) {
		if (str != null && !"".equals(str)) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			String strNoBlank = m.replaceAll("");
			return strNoBlank;
		} else {
			return str;
		}
	}
	
	 // 事件响应方法
	 public void onEventMainThread(DeleteFileUpdateEvent event) {
		 int type = event.getType();
		 if(this.currentType == type){
			 this.loading.setVisibility(View.VISIBLE);
		 }
		 toLoad(type);
	 }
	 
	 // 事件响应方法
	 public void onEventMainThread(DownloadUpdateEvent event) {
		 int type = event.getType();
		 if(this.currentType == type){
			 this.loading.setVisibility(View.VISIBLE);
		 }
		 toLoad(type);
	 }

	public enum Type {
	}
	
	// Posts ResumeRecordEvent before unregistering from EventBus, closes the share progress hint
	// and removes the receiver registered in onCreate.
	@Override
	protected void onDestroy() {
		EventBus.getDefault().post(new ResumeRecordEvent());
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if(sharedvr!=null){
			sharedvr.closeVideoProgressHint();
		}
		unregisterReceiver(mBroadcastReceiver);
	}
	
	private AlertDialog dialog;
	
	// Opens the playback warning. OK opens the viewer and sends a command to the camera at the
	// last connected IP. The dialog closes only when that request succeeds, and stays open if it
	// fails. Cancel just closes it.
	private void showWarningDialog(final List<VideoPhotoModel> list,final int position,final int type){
		AlertDialog.Builder builder = new AlertDialog.Builder(CarmeraPhotoManagerActivity.this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_warning_play, null);
		dialog = builder.create();
		dialog.setView(view,0,0,0,0);
		dialog.show();
		
		Button bt_ok = (Button)view.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button)view.findViewById(R.id.btn_quxiao);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toActivity(list, position, type);
				String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(urlString, new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
					}
					@Override
					public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
						dialog.dismiss();
					}
				});
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
