/*
 * Lists the video files in the camera's locked folder and lets the user select, download or delete
 * them. loadData asks the camera for an HTML listing through dvrVideohandler. match and matchFloat
 * pull file names and sizes from that listing, and sortList orders the rows newest first. The rows
 * live in dvrVideoList, which MyEditAdapter shows. Deletes go to the camera as HTTP requests, one
 * per selected row. The replies come back as DeleteFileEvent posts on EventBus, and
 * DeleteFileManager counts the ones still pending. The current text of download_text decides
 * whether the download button starts downloads or cancels them all.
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
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * HandlerLeak covers the anonymous Handler field, and DefaultLocale covers the toUpperCase calls
 * that take no locale in match.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class LockVideoDownloadActivity extends BaseActivity {
	// onClick compares this label's current text with string resources to choose between starting
	// downloads and cancelling all of them, so every place that changes the label also changes
	// what that button does.
	private TextView download_text;
	// Holds two children that act as a toggle: child 0 visible means the rows are all selected,
	// and child 1 visible means they are not.
	private LinearLayout loading, selectall;
	private ListView dvr_video_listview;
	// Serves as the type code and as the index of the matching ListView in listviewArray.
	private static final int DVR_VIDEO = 0;
	private List<VideoPhotoEditModel> dvrVideoList;
	private MyEditAdapter dvrVideoAdapter;
	// check2LoadData sets this before a load, and both callbacks of dvrVideohandler clear it, so a
	// second load is not started while one is still running.
	private boolean dvrVideoLoading = false;
	// Read from the launching intent. A value of 1 hides the download label and leaves the
	// download area without a click listener.
	private int currentSelectDir = 0;
	/**
	 * 照片，视频文件切换
	 */
	private int currentSelectFileType = 0;

	// Indexed by type code; shiftListView shows the entry whose index equals the type and hides
	// the others.
	private ListView[] listviewArray;
	private int currentType = 0;
	private Carmera carmera = new Carmera();
	// Confirmation dialog for deletes. DeleteListener cancels it and sets it to null; the cancel
	// button only hides it.
	private Dialog dialogHint;
	// Progress dialog shown while deletes run. It is created lazily and set to null when
	// cancelled, so the next showDialog builds a new one.
	private LoadingDialog mDialog;
	// Every overwrite warning that showWarningDialog opens is appended here. Its buttons close
	// dialogs from this list through the index size.
	private List<AlertDialog> dialogList = new ArrayList<AlertDialog>();
	private AlertDialog dialog;
	// Index into dialogList of the newest warning not yet closed; each OK or cancel press lowers
	// it by one.
	private int size;

	public static enum Type {
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.lock_download);
		// The list must exist before initView, because initView clears it and hands this same
		// instance to the adapter.
		dvrVideoList = new ArrayList<VideoPhotoEditModel>();
		// Registers for the onEventMainThread callback that reports each finished camera delete;
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);
		initView();
		currentType = getCurrentType(currentSelectDir, currentSelectFileType);
		loadData(currentType);
	}
	// Returns 0 for every argument pair, so every switch on its result takes the DVR_VIDEO branch.
	private int getCurrentType(int dir, int fileType) {
		int type = 0;
		if (dir == 0 && fileType == 0) {// DrvFile
			type = 0;
		}
		return type;
	}

	// Shows the spinner and hides every list. The handler's callbacks hide the spinner and show
	// the list again once the camera answers.
	private void loadData(int currentType) {
		loading.setVisibility(View.VISIBLE);
		for (int i = 0; i < listviewArray.length; i++) {
			listviewArray[i].setVisibility(View.GONE);
		}

		switch (currentType) {
		case DVR_VIDEO:// dvr_video
			dvrVideoList.clear();
			carmera.ReadMovieHTMLLock(dvrVideohandler);
			break;
		}
	}

	// Builds the app's folder paths under external storage, stores them in the shared static
	// AppConfig fields, and creates each folder that does not exist yet. It runs first in
	// initView, so those paths are set before anything else in the screen is built.
	private void createFileDirs() {
		String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		AppConfig.appDefaultPath = sdCardPath + "/dazhichelian";
		AppConfig.appImagePath = AppConfig.appDefaultPath + "/image/";
		AppConfig.appCachePath = AppConfig.appDefaultPath + "/cache/";
		AppConfig.appCarmeraImagePath = AppConfig.appDefaultPath
				+ "/carmera/image/";
		AppConfig.appCarmeraVideoPath = AppConfig.appDefaultPath
				+ "/carmera/video/";

		File imagefPath = new File(AppConfig.appImagePath);
		if (!imagefPath.exists()) {
			imagefPath.mkdirs();
		}

		File cacheDir = new File(AppConfig.appCachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		File CarmeraImagefPath = new File(AppConfig.appCarmeraImagePath);
		if (!CarmeraImagefPath.exists()) {
			CarmeraImagefPath.mkdirs();
		}

		File CarmeraVideoPath = new File(AppConfig.appCarmeraVideoPath);
		if (!CarmeraVideoPath.exists()) {
			CarmeraVideoPath.mkdirs();
		}
	}

	private void initView() {
		createFileDirs();
		RelativeLayout photoLayout = (RelativeLayout) View.inflate(this,
				R.layout.activity_lock_video_download, null);
		BaseContent.addView(photoLayout);
		RightLabel.setVisibility(View.GONE);
		// 加载数据
		loading = (LinearLayout) findViewById(R.id.loading);
		dvr_video_listview = (ListView) findViewById(R.id.dvr_video_listview);

		listviewArray = new ListView[] { dvr_video_listview };

		// Missing extras leave the field defaults of 0 in place.
		currentSelectDir = getIntent().getIntExtra("currentSelectDir",
				currentSelectDir);
		currentSelectFileType = getIntent().getIntExtra("currentSelectFileType",
				currentSelectFileType);

		dvrVideoList.clear();
		// The adapter keeps this list instance. Rows changed in place show up only after
		// notifyDataSetChanged is called.
		dvrVideoAdapter = new MyEditAdapter(this, dvrVideoList, listener, 2);
		dvr_video_listview.setAdapter(dvrVideoAdapter);

		LinearLayout bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
		LinearLayout downloadLayout = (LinearLayout) bottom_layout
				.findViewById(R.id.downloadfile);
		selectall = (LinearLayout) bottom_layout.findViewById(R.id.selectall);
		selectall.setOnClickListener(this);
		View deleteFileLayout = bottom_layout.findViewById(R.id.deletefile);
		deleteFileLayout.setOnClickListener(this);
		
		download_text = (TextView) downloadLayout
				.findViewById(R.id.download_text);
		
		// For the local directory (1) the download label is hidden, and the download area gets no
		// listener, so its branch in onClick is never reached.
		if (currentSelectDir == 1) {
			download_text.setVisibility(View.GONE);
		} else {
			downloadLayout.setOnClickListener(this);
		}
	}

	// Select all, delete and download return early; tab switches fall through to check2LoadData.
	// With the label reading download, only rows that are selected and not yet downloading are
	// started. For example, if rows 0 and 2 are selected and row 2 is already downloading, only
	// index 0 is passed on. If no such row exists, a clear broadcast is sent and every selected
	// row is started again. With the label reading cancel-all, a cancel broadcast is sent and the
	// local copy of each selected file is deleted.
	@Override
	public void onClick(View view) {
		super.onClick(view);
		int cid = view.getId();
		if (cid == R.id.videoSwitch) {// video
			currentSelectFileType = 0;
		} else if (cid == R.id.photoSwitch) {// photo
			currentSelectFileType = 1;
		} else if (cid == R.id.drvFileSwitch) {
			currentSelectDir = 0;
			showDRVFileSwitch(view);
		} else if (cid == R.id.localFileSwitch) {
			currentSelectDir = 1;
			showLocalFileSwitch(view);
		} else if (cid == R.id.selectall) {
			selectAll(view);
			return;
		} else if (cid == R.id.deletefile) {
			deleteFile(view,selectall);
			return;
		} else if (cid == R.id.downloadfile) {
			if (getResources().getString(R.string.download).equals(download_text.getText().toString())) {
				List<Integer> list = new ArrayList<Integer>();
				if (currentType == DVR_VIDEO) {
					for (int i = 0; i < dvrVideoList.size(); i++) {
						if (dvrVideoList.get(i).isSelect() && !dvrVideoList.get(i).isDownload())
							list.add(i);
					}
					
					if (list.size() > 0) {
						downloadFilesAt(view, selectall, list);
					} else {
						Intent mIntent = new Intent(getResources().getString(R.string.qingchu_xiazai));
						sendBroadcast(mIntent);
						downloadFile(view, selectall);
					}
					
				}
				return;
			} else if (getResources().getString(R.string.quan_bu_qu_xiao_xia_zai).equals(download_text.getText().toString())) {
				download_text.setText(getResources().getString(R.string.download));
				Intent mIntent = new Intent(getResources().getString(R.string.cancel_download));
				sendBroadcast(mIntent);
				if (currentType == DVR_VIDEO) {
					for (int i = 0; i < dvrVideoList.size(); i++) {
						if (dvrVideoList.get(i).isSelect())
							carmera.DeleteLocalFile(dvrVideoList.get(i).getName());
					}
				}
			}
			return;
		}
		check2LoadData();
	}
	// Same flow as downloadFile, but only for the given list indices. A file whose name appears as
	// a substring of the text of the local movie list gets an overwrite warning instead of
	// starting directly.
	private void downloadFilesAt(View view, LinearLayout selectLayout, List<Integer> list) {
		int type = getCurrentType(currentSelectDir, currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:// dvr_video
			if (!checkHasSelect(dvrVideoList)) {
				Toast.makeText(this,R.string.select_file, Toast.LENGTH_SHORT).show();
			} else {
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				for (int i = 0; i < list.size(); i++) {
					VideoPhotoEditModel tmp = dvrVideoList.get(list.get(i));
					if (tmp.isSelect()) {
						tmp.setProgressVisable(true);
						String name = tmp.getName();
						if (carmera.GetLocalMovicesEdit().toString().contains(name)) {
							showWarningDialog(this, name, dvrVideoAdapter, list.get(i),
									dvrVideoList, null, 0, view, selectLayout);
						} else {
							carmera.downloadingFile(this, name,dvrVideoAdapter, list.get(i),
									dvrVideoList, null, 0, view,selectLayout, 2);
						}
						// The download flag flips whichever path was taken. The cancel button of
						// the warning sets it back to false.
						dvrVideoList.get(list.get(i)).setDownload(!dvrVideoList.get(list.get(i)).isDownload());
					} else {
						tmp.setProgressVisable(false);
						
					}
					dvrVideoAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}


	// Passes the rows of the current type to toDelete.
	private void deleteFile(View view, LinearLayout selectLayout) {
		int type = getCurrentType(currentSelectDir, currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:// dvr_video
			toDelete(dvrVideoList, DVR_VIDEO,selectLayout);
			break;
		}

	}
	// Not cancellable, so the user cannot dismiss it while deletes are in flight. The isShowing
	// check stops a second show when several rows are deleted.
	private void showDialog() {
		if (mDialog == null) {
			mDialog = new LoadingDialog(this,getResources().getString(R.string.deleting));
			mDialog.setCancelable(false);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}


	}

	// Shows a toast if nothing is selected. Otherwise it opens a confirmation dialog whose OK
	// button runs DeleteListener on the same list.
	private void toDelete(final List<VideoPhotoEditModel> list, final int type, final LinearLayout selectLayout) {
		if (!checkHasSelect(list)) {
			Toast.makeText(this, R.string.select_delete_file_first,
					Toast.LENGTH_SHORT).show();
		} else {
			View view = LayoutInflater.from(this).inflate(
					R.layout.view_dialog, null);
			TextView hint = (TextView) view.findViewById(R.id.textView2);
			hint.setText(getResources().getString(R.string.sure_to_delete));
			dialogHint = new Dialog(this, R.style.dialog);
			view.findViewById(R.id.ok).setOnClickListener(new DeleteListener(list,type));
			view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogHint.hide();
				}
			});
			dialogHint.setContentView(view);
			dialogHint.show();
		}
	}
	
	// For camera rows, each selected index is added to DeleteFileManager before its HTTP request
	// is sent, so the pending set is not empty before any reply arrives. onEventMainThread clears
	// the entries one by one. For any other type, local files are deleted in place, the list is
	// reloaded, and the update event is posted at once.
	class DeleteListener implements View.OnClickListener {
		List<VideoPhotoEditModel> list;
		int type;
		public DeleteListener(List<VideoPhotoEditModel> list, int type) {
			this.list = list;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (dialogHint != null) {
				dialogHint.cancel();
				dialogHint = null;
			}
			if (type == DVR_VIDEO) {
				for (int i = 0; i < list.size(); i++) {
					VideoPhotoEditModel tmp = list.get(i);
					if (tmp.isSelect()) {
						DeleteFileManager.getInstance().add(i);
						showDialog();
						String name = tmp.getName();
						// The request goes to the last connected camera address, in the read-only
						// movie folder, with the del=1 query on the file name.
						new HttpCommand("http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/" + name + "?del=1", type, i).execute();
						// Puts the select-all toggle back into its not-all-selected state.
						selectall.getChildAt(0).setVisibility(View.GONE);
						selectall.getChildAt(1).setVisibility(View.VISIBLE);
					}
				}
			} else {
				boolean delete = false;
				for (int i = 0; i < list.size(); i++) {
					VideoPhotoEditModel tmp = list.get(i);
					if (tmp.isSelect()) {
						showDialog();
						String name = tmp.getName();
						carmera.DeleteLocalFile(name);
						delete = true;
						selectall.getChildAt(0).setVisibility(View.GONE);
						selectall.getChildAt(1).setVisibility(View.VISIBLE);

					}
				}
				if (delete) {
					System.out.println("DeleteFileEvent local");
					loadData(type);
				}
				DeleteFileUpdateEvent event = new DeleteFileUpdateEvent();
				event.setType(type);
				EventBus.getDefault().post(event);
				cancelDialog();
				
			}

		}
	}
	
	// EventBus calls this on the main thread for each reply to a delete. The row is marked
	// deleted, and only when DeleteFileManager is empty is a single update event posted and the
	// progress dialog closed. For example, with rows 1 and 4 pending, the first reply leaves one
	// entry and the second posts the update.
	public void onEventMainThread(DeleteFileEvent event) {
		int type = event.getType();
		int position = event.getPosition();
		System.out.println("onEventMainThread(DeleteFileEvent):" + position);
		DeleteFileManager.getInstance().remove(position);
		if (type == 0) {
			dvrVideoList.get(position).setDelete(true);
			dvrVideoAdapter.notifyDataSetChanged();
		}
        if (DeleteFileManager.getInstance().isEmpty()) {
			DeleteFileUpdateEvent e = new DeleteFileUpdateEvent();
			e.setType(type);
			EventBus.getDefault().post(e);
			cancelDialog();
		}
		
	}

	// Starts a download, or an overwrite warning, for every selected row. The label switches to
	// cancel-all so the next press cancels.
	private void downloadFile(View view, LinearLayout selectLayout) {
		int type = getCurrentType(currentSelectDir, currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:// dvr_video
			if (!checkHasSelect(dvrVideoList)) {
				Toast.makeText(this,
						R.string.select_file,
						Toast.LENGTH_SHORT).show();
			} else {
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				for (int i = 0; i < dvrVideoList.size(); i++) {
					VideoPhotoEditModel tmp = dvrVideoList.get(i);
					if (tmp.isSelect()) {
						tmp.setProgressVisable(true);
						String name = tmp.getName();
						if (carmera.GetLocalMovicesEdit().toString().contains(name)) {
							showWarningDialog(this, name, dvrVideoAdapter, i,
									dvrVideoList, null, 0, view, selectLayout);
						} else {
							carmera.downloadingFile(this, name,dvrVideoAdapter, i,
									dvrVideoList, null, 0, view,selectLayout, 2);
						}
						dvrVideoList.get(i).setDownload(!dvrVideoList.get(i).isDownload());
					} else {
						tmp.setProgressVisable(false);
						
					}
					dvrVideoAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	// Asks before a file that already exists locally is overwritten. Each call appends its dialog
	// to dialogList and points size at it. The buttons close the dialog at index size rather than
	// the one whose button was pressed.
	private void showWarningDialog(final LockVideoDownloadActivity activity,
			final String name, final MyEditAdapter adapter, final int i,
			final List<VideoPhotoEditModel> modelList, final Object extra, final int type, final View view, final LinearLayout selectLayout) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 加载布局
		View views = LayoutInflater.from(this).inflate(R.layout.dialog_warning1,
				null);
		// 获取Dialog
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setView(views, 0, 0, 0, 0);
		dialog.show();
		dialogList.add(dialog);
		// 获取Button,TextView
		final Button bt_ok = (Button) views.findViewById(R.id.btn_queding);
		final Button bt_cancel = (Button) views.findViewById(R.id.btn_quxiao);
		final TextView tv_hint = (TextView) views.findViewById(R.id.tv_hint);
		// Puts the file name in front of the layout's own hint text.
		tv_hint.setText(name + tv_hint.getText().toString());
		
		size = dialogList.size() - 1;

		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 对话框消失
				if (size >= 0) {
					dialogList.get(size).dismiss();
					size--;
				}
				// Callers in this class pass 0 as type, so OK always starts the download.
				if (type == 0) {
					carmera.downloadingFile(LockVideoDownloadActivity.this, name,
							dvrVideoAdapter, i, dvrVideoList, null, 0,
							view, selectLayout,2);
				}
				download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (size >=0) {
					dialogList.get(size).dismiss();
					size--;
				}
				// True once size has gone below zero. For example, with three warnings open (size
				// 2), three cancels take it to 1, 0 and then -1, and only the third resets the
				// label, empties the list and restores the toggle.
				if (size + 1 == 0) {
					download_text.setText(getResources().getString(R.string.download));
					dialogList.removeAll(dialogList);
					selectLayout.getChildAt(0).setVisibility(View.GONE);
					selectLayout.getChildAt(1).setVisibility(View.VISIBLE);
				}
				
				// Cancelling also deselects the row and clears its progress and download flags.
				if (type == 0) {
					dvrVideoList.get(i).setSelect(false);
					dvrVideoList.get(i).setProgressVisable(false);
					dvrVideoList.get(i).setDownload(false);
					dvrVideoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	// Stops at the first selected row; an empty list gives false.
	private boolean checkHasSelect(List<VideoPhotoEditModel> arrayList) {
		boolean r = false;
		for (VideoPhotoEditModel m : arrayList) {
			if (m.isSelect()) {
				r = true;
				break;
			}
		}
		return r;
	}

	// Child 0 being visible means all rows are selected, so a press clears every selection.
	// Otherwise the press selects every row and shows child 0.
	private void selectAll(View view) {
		boolean isAll = false;
		LinearLayout selectLayout = (LinearLayout) view;
		if (selectLayout.getChildAt(0).getVisibility() == View.VISIBLE) {
			selectLayout.getChildAt(0).setVisibility(View.GONE);
			selectLayout.getChildAt(1).setVisibility(View.VISIBLE);
		} else {
			selectLayout.getChildAt(1).setVisibility(View.GONE);
			selectLayout.getChildAt(0).setVisibility(View.VISIBLE);
			isAll = true;
		}

		int type = getCurrentType(currentSelectDir, currentSelectFileType);
		switch (type) {
		case DVR_VIDEO:// dvr_video
			setSelectAllOrNot(dvrVideoList, isAll);
			dvrVideoAdapter.notifyDataSetChanged();
			break;
		}

	}

	private void setSelectAllOrNot(List<VideoPhotoEditModel> arrayList,
			boolean isAll) {
		for (VideoPhotoEditModel m : arrayList) {
			m.setSelect(isAll);
		}
	}

	// Does nothing when the type has not changed. For a new type, an empty list that is not
	// already loading is fetched; a list that already has rows is only made visible.
	private void check2LoadData() {
		int type = getCurrentType(currentSelectDir, currentSelectFileType);
		if (type == currentType) {
			System.out.println("在当前页面了");
			// nothing
		} else {
			currentType = type;
			switch (currentType) {
			case DVR_VIDEO:
				if (dvrVideoList.isEmpty() && !dvrVideoLoading) {
					dvrVideoLoading = true;
					break;
				} else {
					System.out.println("dvrVideoList有数据了");
					shiftListView(type);
					return;
				}
			}
			loadData(currentType);
		}
	}

	private void shiftListView(int currentType) {
		for (int i = 0; i < listviewArray.length; i++) {
			if (i == currentType) {
				listviewArray[i].setVisibility(View.VISIBLE);
			} else {
				listviewArray[i].setVisibility(View.GONE);
			}
		}
	}

	// △文件浏览

	private void showDRVFileSwitch(View v) {
		// Highlights the camera directory tab and dims the local one, swapping the folder icons
		// between them.
		ImageView dvrFileIcon = (ImageView) findViewById(R.id.dvr_image);
		TextView dvrFileTextView = (TextView) findViewById(R.id.dvr_text);
		dvrFileTextView.setTextColor(Color.parseColor("#71003E"));
		ImageView localImage = (ImageView) findViewById(R.id.local_image);
		TextView localText = (TextView) findViewById(R.id.local_text);
		localText.setTextColor(Color.parseColor("#848484"));
		dvrFileIcon.setImageResource(R.drawable.floder2);
		localImage.setImageResource(R.drawable.floder);
	}

	// The mirror of showDRVFileSwitch: highlights the local tab instead.
	private void showLocalFileSwitch(View v) {
		ImageView dvrFileIcon = (ImageView) findViewById(R.id.dvr_image);
		TextView dvrFileTextView = (TextView) findViewById(R.id.dvr_text);
		dvrFileTextView.setTextColor(Color.parseColor("#848484"));
		ImageView localImage = (ImageView) findViewById(R.id.local_image);
		TextView localText = (TextView) findViewById(R.id.local_text);
		localText.setTextColor(Color.parseColor("#71003E"));
		dvrFileIcon.setImageResource(R.drawable.floder);
		localImage.setImageResource(R.drawable.floder2);
	}

	// Captures the text inside each b element and keeps only names ending in .MOV or .JPG, in any
	// case. For example, "<b>CLIP_0001.mov</b>" gives "CLIP_0001.mov", while a b element holding a
	// heading is dropped.
	public static List<String> match(String source) {
		List<String> result = new ArrayList<String>();
		Pattern p = Pattern.compile("<b[^>]*>([^<]*)</b>");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String r = m.group(1);
			if (r.toUpperCase().endsWith(".MOV")
					|| r.toUpperCase().endsWith(".JPG")) {
				result.add(r);
			}
		}
		return result;
	}

	// Finds size strings such as "12.5 MB" or "3.25GB": one to four digits, a dot, one to four
	// digits, an optional space, then two letters. "3 MB" has no dot and is not matched. onSuccess
	// pairs these with the names by position.
	public static List<String> matchFloat(String source) {
		List<String> result = new ArrayList<String>();
		Pattern p = Pattern
				.compile("[0-9]{1,4}\\.[0-9]{1,4} ?[A-Za-z][A-Za-z]");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String r = m.group();
			result.add(r);
		}
		return result;
	}

	// Removes every run of whitespace; the first alternative also matches empty strings, and
	// replacing those changes nothing. For example, "a b\n" becomes "ab". Null and empty input are
	// returned as given.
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

	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		};
	};


	// Row click listener; the row view's tag holds the list position. It toggles that row's
	// selection. If the row was downloading, it broadcasts a single-file cancel with the file
	// name, clears the flag and deletes the local copy. It then sets the label: with 3 rows
	// selected and 3 of them downloading, it reads cancel-all. With 3 selected and 2 downloading,
	// or with nothing selected, it reads download.
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			int type = getCurrentType(currentSelectDir, currentSelectFileType);
			switch (type) {
			case DVR_VIDEO:// dvr_video
				dvrVideoList.get(position).setSelect(
						!dvrVideoList.get(position).isSelect());
				if (dvrVideoList.get(position).isDownload()) {
					Intent mIntent = new Intent(getResources().getString(R.string.qu_xiao_one_xia_zai));
					mIntent.putExtra("file_name", dvrVideoList.get(position).getName());
					sendBroadcast(mIntent);
					dvrVideoList.get(position).setDownload(false);
					carmera.DeleteLocalFile(dvrVideoList.get(position).getName());
				}
				dvrVideoAdapter.notifyDataSetChanged();
				List<Boolean> selectedList = new ArrayList<Boolean>();
				List<Boolean> downloadingList = new ArrayList<Boolean>();
				for (int i = 0; i < dvrVideoList.size(); i++) {
					if (dvrVideoList.get(i).isSelect())
						selectedList.add(dvrVideoList.get(i).isSelect());
					if (dvrVideoList.get(i).isSelect() && dvrVideoList.get(i).isDownload())
						downloadingList.add(dvrVideoList.get(i).isDownload());
				}
				if (selectedList.size() != downloadingList.size())
					download_text.setText(getResources().getString(R.string.download));
					
				else if (selectedList.size() == 0 && downloadingList.size() == 0) 
					download_text.setText(getResources().getString(R.string.download));
				else
					download_text.setText(getResources().getString(R.string.quan_bu_qu_xiao_xia_zai));
				break;
			}

		}
	};

	// Both callbacks hide the spinner, show the list and clear dvrVideoLoading. Success does this
	// only for status 200, after building the rows.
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
					String html = new String(responseBody);
					List<String> list, list_size;
					list = match(html);
					list_size = matchFloat(html);
					int count = list.size();
					// An empty listing only reveals the empty list.
					if (list == null || list.isEmpty() || list.size() <= 0) {
						loading.setVisibility(View.GONE);
						dvr_video_listview.setVisibility(View.VISIBLE);
						dvrVideoLoading = false;
					} else {
						// Names and sizes are paired by index up to the shorter list, so 5 names
						// with 4 sizes give 4 rows.
						for (int i = 0; i < count && i < list_size.size(); i++) {
							VideoPhotoEditModel vphoto = new VideoPhotoEditModel(
									list.get(i), "", list_size.get(i));
							dvrVideoList.add(vphoto);
						}
						// For a non-empty list, sortList sorts in place and returns the same
						// instance, so the adapter still holds the list it renders.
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
	
	// Balances the register call in onCreate.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	// Takes each name up to its last underscore, strips the other underscores, and reads the first
	// 14 characters as year, month, day, hour, minute and second. For example,
	// "YYYY_MMDD_HHMMSS_NNN.MOV" becomes "YYYY-MM-DD HH:MM:SS", which FileManager turns into a
	// timestamp. A name with no underscore, or a prefix shorter than 14 characters, makes
	// substring throw; that part sits outside the try. Null or empty input gives null.
	public static List<VideoPhotoEditModel> sortList(List<VideoPhotoEditModel> sclist, int type) {
		if (sclist == null || sclist.isEmpty()) {
			return null;
		}
		for (int i = 0; i < sclist.size(); ++i) {
			String name = sclist.get(i).getName();
			String time = name.substring(0,
					name.lastIndexOf("_")).replace("_", "");
			StringBuilder sb = new StringBuilder();
			sb.append(time.substring(0, 4)).append("-");
			sb.append(time.substring(4, 6))
					.append("-");
			sb.append(time.substring(6, 8))
					.append(" ");
			sb.append(time.substring(8, 10))
					.append(":");
			sb.append(
					time.substring(10, 12))
					.append(":");
			sb.append(time.substring(12, 14));
			time = sb.toString();
			sclist.get(i).setTimestamp(
					Long.parseLong(FileManager
							.dateToTimestamp(time)));
		}

		try {
			Collections.sort(sclist,
					new Comparator<VideoPhotoEditModel>() {
						public int compare(VideoPhotoEditModel arg0,
								VideoPhotoEditModel arg1) {
								long times = arg0.getTimestamp()
										- arg1.getTimestamp();
								// Comparing the sign of the long difference, rather than casting
								// it to int, keeps the order correct. A newer arg0 returns -1, so
								// rows run newest first.
								return times > 0 ? -1 : times == 0 ? 0 : 1;
						}
					});
		} catch (Exception ex) {
			// If sorting throws, null is returned instead of a partly sorted list.
			sclist = null;
		}
		return sclist;

	}
}
