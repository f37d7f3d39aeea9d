/*
 * Background Android service that turns button presses, received as BLE characteristic
 * notifications, into chains of HTTP commands sent to the dashcam DVR at VLCApplication.DVR_IP. It
 * can then fetch the resulting photo or short clip and pass it on for sharing. Each DVR request
 * goes through DVRHttp.connect or MHttp with an integer TAG. The asynchronous reply comes back to
 * success, fail, fileDeal or the download callbacks, which switch on that TAG to start the next
 * step, so a chain is spread across the callbacks rather than held in one method. The
 * application-wide "doing BT" flag marks a running chain and is cleared when it ends, mostly
 * through closeVideoProgressHint. The static isCancelRequest flag and the progress dialog link a
 * chain to the user's cancel action.
 */
package com.wellarel.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.alririx.dzgz.R;
import com.wellarel.carmera.AutoChangeModeEvent;
import com.wellarel.carmera.CarmeraActionEvent;
import com.wellarel.carmera.CarmeraActivity;
import com.wellarel.lbs.baidu;
import com.wellarel.onekeyshare.dazhishare;
import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.MHttp;
import com.wellarel.utils.NetsConstant;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.Util;
import com.wellarel.view.CustomMyDialog;
import com.wellarel.view.main.DazaMainActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tordevia.vlc.VLCApplication;
import com.dorvalia.deviceService.IDeviceCommand;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service passes itself as the callback for DVR commands, downloads and HTTP replies, as the
 * ServiceConnection and as the BLE listeners, so every reply arrives back in this object's
 * methods.
 */
public class OperateService extends Service implements DVRHttp.DvrConnectCallback,
		MHttp.DownloadHttpCallback, MHttp.HttpCallback, ServiceConnection,
		BLEUtil.OnErrorConnectStatusListener, BLEUtil.OnConnectionStateReceiverListener {
	/**
	 * The TAG values must stay distinct, because every callback switches on them.
	 * RECORD_VIDEO_TIMED is only a tag; the recording length is set by the timer in success().
	 */
	private final int PHOTO_MODE = 0;
	private final int VIDEO_MODE = 1;
	private final int TAKE_PHOTO = 2;
	private final int RECORD_VIDEO = 3;
	private final int RECORD_VIDEO_TIMED = 6;
	private final int STOP_RECORD_VIDEO = 5;
	private final int STOP_RECORD_VIDEO_BEFORE_RECORD = 7;
	private final int DOWNLOAD_PICTURE_FILE = 4;
	private final int DOWNLOAD_VIDEO_FILE = 8;
	/**
	 * Instance used for sound effects; initSoundPool in onCreate must run before any playSound
	 * call.
	 */
	private Util util;
	/**
	 * Set by setPhotoMode: true for the long-left press (photo is downloaded and shared), false
	 * for the middle press (photo is only taken). It is read later in success(TAKE_PHOTO) and
	 * fileDeal.
	 */
	private boolean isShare;
	private baidu baidu;
	/**
	 * Last location fix from the callback in onCreate; both stay 0.0 until the first fix arrives,
	 * and they are sent with the video upload.
	 */
	private double lat;
	private double lng;
	/**
	 * Created with the field, so it is ready when onCreate registers the listeners.
	 */
	private BLEUtil bleUtil = new BLEUtil();
	/**
	 * Base external storage path; saveBitmap and saveVideo create the directory under it before
	 * writing.
	 */
	private String sdDirS = Environment.getExternalStorageDirectory()
			.toString();
	/**
	 * Ends with a slash so a file name can be appended directly when building the returned path.
	 */
	private String SDPATH = sdDirS + "/wellarel/";
	/**
	 * Replaced on each take() call; holds only the parsed clips that pass the size check, in the
	 * order sortList leaves them.
	 */
	private ArrayList<FileEntity> list = new ArrayList<FileEntity>();
	/**
	 * Loaded once in onCreate and used as both the upload text and the share text.
	 */
	private String shareWord;
	/**
	 * Static, so it holds across service instances. handleCancel sets it, a newly accepted press
	 * resets it, and onDestroy resets it. Only getFileList and upDateMovie check it.
	 */
	public static boolean isCancelRequest = false;//是否已取消请求
	/**
	 * Created lazily by showVideoProgressHint; null means no dialog is showing, and
	 * closeVideoProgressHint returns it to null.
	 */
	private CustomMyDialog mDialog;
	@Override
	public void onCreate() {
		super.onCreate();
		shareWord=getResources().getString(R.string.one_key_share_content);
		// Registration lets onEventMainThread(ShareCancelClickEvent) receive events; onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);
		// The service passes itself as the ServiceConnection, so the device service proxy arrives
		// in onServiceConnected.
		bleUtil.initializeDeviceService(this, this);
		bleUtil.setOnErrorConnectStatusListener(this, this);
		bleUtil.setOnConnectionStateReceiverListener(this, this);
		bleUtil.addOnCharacteristicChangedReceiverListener(this,
				new BLEUtil.OnCharacteristicChangedReceiverListener() {
					@Override
					public void onCharacteristicChange(
							BluetoothGattCharacteristic characteristic,
							String value) {
						// Without a known DVR address there is nowhere to send commands, so the
						// press only gets a toast.
						if(VLCApplication.DVR_IP == null) {
							Util.showShortToast(OperateService.this, getResources().getString(R.string.check_dvr_hint));
						}else {
							System.out.println("onCharacteristicChange_vaule:"
										+ value);
							// A running chain or an active share rejects the press, so at most one
							// chain runs at a time.
							if(VLCApplication.getAppContext().isDoingBT()) {
								//正在执行蓝牙操作时提示
								Util.showShortToast(OperateService.this, getResources().getString(R.string.is_doing_bluetooth_action));
							}else if(VLCApplication.getAppContext().isShareDvr()) {
								Util.showShortToast(OperateService.this, getResources().getString(R.string.is_doing_bluetooth_share));
							}else {
								// The busy flag is set before dispatch. Each branch below either
								// clears it at once or leaves it for the chain's callbacks to
								// clear.
								VLCApplication.getAppContext().setDoingBT(true);
								// A new press undoes an earlier cancel, so getFileList and
								// upDateMovie can go ahead in this chain.
								isCancelRequest=false;
								Intent intent = new Intent(
										"com.wellarel.bluetooth.ble.OperateReceiver");
								intent.putExtra("value", value);
								// The notification value is matched by its suffix. Only these four
								// buttons start DVR work, and only if checkState passes; any other
								// press clears the busy flag again. The broadcast below is sent
								// even when no chain started.
								if (value.endsWith("0x0005") && checkState()) {
									Util.showPrintMsg("左");
									// finishActivity clears the busy flag itself, because this
									// button starts no DVR request.
									finishActivity();
								} else if (value.endsWith("0x0006") && checkState()) {
									Util.showPrintMsg("长左");
									// 设置照片模式
									setPhotoMode(true);
								} else if (value.endsWith("0x0001")) {
									Util.showPrintMsg("下");
									VLCApplication.getAppContext().setDoingBT(false);
								} else if (value.endsWith("0x0002")) {
									Util.showPrintMsg("长下");
									VLCApplication.getAppContext().setDoingBT(false);
								} else if (value.endsWith("0x0009")) {
									Util.showPrintMsg("右");
									VLCApplication.getAppContext().setDoingBT(false);
								} else if (value.endsWith("0x0003")) {
									Util.showPrintMsg("上");
									VLCApplication.getAppContext().setDoingBT(false);
								} else if (value.endsWith("0x0007") && checkState()) {
									Util.showPrintMsg("中");
									// Only the middle press attaches a "hint" extra to the
									// broadcast carrying the raw value.
									intent.putExtra("hint",getResources().getString(R.string.tack_photo));
									// 设置拍照模式
									setPhotoMode(false);
								} else if (value.endsWith("0x0008") && checkState()) {
									Util.showPrintMsg("长中");
									// 设置录像模式
									setVideoMode();
								} else {
									// no chain started (checkState refused, or an unknown button)
									VLCApplication.getAppContext().setDoingBT(false);
								}
								// Receivers get the raw notification value with this action
								// whatever branch ran; hint-only broadcasts use the same action.
								sendBroadcast(intent);
							}
						}
					}
				});
		// 获取位置
		baidu = new baidu();
		// The callback writes each fix into lat and lng, overwriting the previous one.
		baidu.GetLocation(OperateService.this, 0, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		});
		// Sound indexes 1 and 2 passed to playSound later rely on this pool being initialised
		// here.
		util = new Util();
		//初始化音效
		util.initSoundPool(this);
	}

	// 判断蓝牙是否在连接中
	private boolean checkState() {
		// Defaults to true. An unbound service, an empty stored address or a RemoteException all
		// let the command through. Any state other than connected blocks it.
		boolean flag = true;
		if (mService != null) {
			try {
				// The address is read from stored preferences; when it is empty, the connection
				// check is skipped.
				String addr = SPUtils.getBTDeviceAddress(this);
				if (!TextUtils.isEmpty(addr)
						&& mService.getConnectionState(addr) != BluetoothProfile.STATE_CONNECTED) {
					sendBroadcast(getResources().getString(R.string.bluetooth_is_connecting));
					flag = false;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Example: the long-left press calls this with true, so the dialog is shown, the photo is
	 * taken, fileDeal downloads it and onDownloadSuccess shares it. The middle press passes false,
	 * and the chain ends at success(TAKE_PHOTO).
	 */
	private void setPhotoMode(boolean isShare) {
		// AutoChangeModeEvent is posted before the request, without waiting for the DVR's reply.
		EventBus.getDefault().post(new AutoChangeModeEvent());
		if (isShare) {
			showVideoProgressHint(getResources().getString(R.string.is_shifting_take_photo_mode));
		}
		util.playSound(OperateService.this, 1, 1);
		// The value must be stored here, because the later callbacks have no other way to know
		// which press started the chain.
		this.isShare = isShare;
		// The reply arrives at success with TAG PHOTO_MODE, which sends the take-photo command.
		String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3001&par=0";
		DVRHttp.connect(getNowContext(), url, PHOTO_MODE, this);
	}

	/**
	 * Chain: VIDEO_MODE, then stop recording, then record (RECORD_VIDEO_TIMED), then a timed stop,
	 * then the file list, then the download, then the upload, then recording restarts.
	 */
	private void setVideoMode() {
		// Sound 2 marks a video press, while setPhotoMode plays sound 1.
		util.playSound(OperateService.this, 2, 1);
		Util.showPrintMsg("video");
		showVideoProgressHint(getResources().getString(R.string.is_shifting_take_video_mode));
		String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3001&par=1";
		DVRHttp.connect(getNowContext(), url, VIDEO_MODE, this);
	}

	// 切换成录像模式成功后，先停止录像，再开始录像
	private void stopRecordVideoBeforeRecord() {
		// Same stop URL as the timed stop, but the distinct TAG routes the reply to the branch
		// that starts timed recording rather than the one that fetches the file list.
		String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2001&par=0";
		DVRHttp.connect(getNowContext(), url, STOP_RECORD_VIDEO_BEFORE_RECORD, this);
	}

	// 获取文件列表
	private void getFileList() {
		// After a cancel, no request is made and the chain ends here.
		if (isCancelRequest) {
			Util.showPrintMsg("取消请求了getFileList");
		} else {
			String url = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE";
			// Uses the shared HttpUtils client with this service as context, so handleCancel's
			// cancelRequests on that client can abort it.
			HttpUtils.getAsyncHttpClient().get(getNowContext(), url,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The body is decoded with the platform default charset before the
							// regex parsing in take.
							String result = new String(responseBody);
							// true means a clip download has started, so the camera view is
							// paused. false means there is no clip, so recording restarts at once
							// and the camera resumes.
							boolean flag = take(result);
							if (flag) {
								EventBus.getDefault().post(
										new CarmeraActionEvent(
												CarmeraActionEvent.ACTION_PAUSE));
							} else {
								recordVideoInSec(false);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On a network failure the chain ends with a broadcast, and closing
							// the dialog clears the busy flag.
							sendBroadcast(getResources().getString(R.string.request_fail));
							closeVideoProgressHint();
						}
					});
		}
	}

	/**
	 * 解析DVR返回的视频文件列表，下载其中排序后最后一个小于20MB的视频
	 * @param result
	 */
	private boolean take(String result) {
		// The three patterns below are matched separately over the whole page. Entries are then
		// paired by index, so the i-th link, time and size are taken to describe the same row.
		list = new ArrayList<FileEntity>();
		Pattern p = Pattern
				.compile("<td><a href=\"/CARDV/MOVIE/[0-9]{4}_[0-9]{4}_[0-9]{6}_[0-9]{3}A.MOV");
		Matcher m = p.matcher(result);
		List<String> links = new ArrayList<String>();
		while (m.find()) {
			links.add(m.group());
		}
		// Collects timestamps in the form dddd/dd/dd dd:dd:dd, one per row.
		p = Pattern.compile("[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}");
		m = p.matcher(result);
		List<String> times = new ArrayList<String>();
		while (m.find()) {
			times.add(m.group());
		}
		// The dot in this pattern is unescaped, so it matches any character between the two digit
		// runs. An example match is "> 12.34 MB".
		p = Pattern.compile("> [0-9]{1,}.[0-9]{1,} MB");
		m = p.matcher(result);
		List<String> sizes = new ArrayList<String>();
		while (m.find()) {
			sizes.add(m.group());
		}
		for (int i = 0; i < links.size(); i++) {
			// The substring drops the 13 characters of the opening cell and anchor text. For
			// example, the match <td><a href="/CARDV/MOVIE/1111_2222_333333_444A.MOV becomes
			// /CARDV/MOVIE/1111_2222_333333_444A.MOV.
			String path = links.get(i).substring(13, links.get(i).length());
			String time = times.get(i);
			String size = sizes.get(i);
			FileEntity entity = new FileEntity();
			entity.setFilePath(path);
			entity.setTime(time);
			entity.setSize(size);
			// The value that getSizeF parses from the size text is compared with 20; entries at or
			// above 20 are dropped before sorting.
			if (entity.getSizeF() < 20) {
				this.list.add(entity);
			}
		}
		VideoFileUtil vUtil = new VideoFileUtil();
		// After sorting, the last element is the one downloaded. With 3 kept entries, index 2 is
		// used.
		vUtil.sortList(this.list);
		// 下载其中最后一个
		int size = this.list.size();
		Util.showPrintMsg("size=" + size);
		if (size > 0) {
			String filePath = this.list.get(size - 1).getFilePath();
			Util.showPrintMsg("getFilePath="+filePath);
			// The reply comes back to onDownloadSuccess or onDownLoadFail with TAG
			// DOWNLOAD_VIDEO_FILE.
			MHttp.downLoadFile(getNowContext(), DOWNLOAD_VIDEO_FILE, filePath,
					OperateService.this);
			showVideoProgressHint(getResources().getString(R.string.is_downloading_video_share));
			return true;
		} else {
			// No clip was small enough, or none was found. Closing the dialog also clears the busy
			// flag before the hint is sent.
			closeVideoProgressHint();
			sendBroadcast(getResources().getString(R.string.server_return_data_null));
			return false;
		}
	}

	private void stopRecordVideo(int delayMillis) {
		// Interval equals duration, so only onFinish matters. After `delayMillis` ms it posts
		// arg1 0, which sends the stop-record command.
		CountDownTimer timer = new CountDownTimer(delayMillis, delayMillis) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// The message goes through handler, so the stop request is sent from the handler's
				// thread rather than from the timer callback.
				Message message = new Message();
				message.arg1 = 0;
				handler.sendMessage(message);
			}
		};
		timer.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The stop request's reply goes to success(STOP_RECORD_VIDEO), which fetches the file
			// list.
			switch (msg.arg1) {
			case 0:
				String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2001&par=0";
				DVRHttp.connect(getNowContext(), url, STOP_RECORD_VIDEO, OperateService.this);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Both branches send the same start-record URL. Only the TAG differs: RECORD_VIDEO_TIMED leads
	 * to the timed stop, and RECORD_VIDEO just resumes the camera.
	 */
	private void recordVideoInSec(boolean isTimedRecord) {
		if (isTimedRecord) {
			String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2001&par=1";
			DVRHttp.connect(getNowContext(), url, RECORD_VIDEO_TIMED, OperateService.this);
		} else {
			String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2001&par=1";
			DVRHttp.connect(getNowContext(), url, RECORD_VIDEO, OperateService.this);
			// The camera resume event is posted right after the request is sent, before the DVR
			// replies.
			EventBus.getDefault().post(
					new CarmeraActionEvent(CarmeraActionEvent.ACTION_RESUME));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it only runs when started.
		return null;
	}

	@Override
	public void success(int TAG, String Status) {
		switch (TAG) {
		case PHOTO_MODE:
			if (Status.equals("0")) {
				Util.showPrintMsg("切换到拍照模式");
				if (isShare) {
					showVideoProgressHint(getResources().getString(R.string.tack_photo));
				}
				String url = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=1001";
				// The take-photo reply comes to success as TAKE_PHOTO and also to fileDeal, which
				// receives the stored file path.
				DVRHttp.connect(getNowContext(), url, TAKE_PHOTO, OperateService.this);
			} else {
				sendBroadcast(getResources().getString(R.string.change_mode_fail));
				closeVideoProgressHint();
			}
			break;
		case VIDEO_MODE:
			if (Status.equals("0")) {
				Util.showPrintMsg("切换到视频模式成功");
				showVideoProgressHint(getResources().getString(R.string.stop_movie_record));
				// 先停止录像
				stopRecordVideoBeforeRecord();
			} else {
				sendBroadcast("视频模式切换失败");
				closeVideoProgressHint();
			}
			break;
		case TAKE_PHOTO:
			if (Status.equals("0")) {
				// When sharing, the busy flag stays set, because fileDeal and the download still
				// have to run.
				if (isShare == false) {
					sendBroadcast(getResources().getString(R.string.tack_photo_success));
					VLCApplication.getAppContext().setDoingBT(false);
				}
				Util.showPrintMsg("拍照成功");
			} else {
				Util.showPrintMsg("拍照失败");
				sendBroadcast(getResources().getString(R.string.tack_photo_fail));
				closeVideoProgressHint();
			}
			break;
		case RECORD_VIDEO:
			// A successful restart is the normal end of the video chain, so nothing more happens.
			if (!Status.equals("0")) {
				sendBroadcast(getResources().getString(R.string.shift_record_mode_fail));
			}
			break;
		case RECORD_VIDEO_TIMED:
			// On success the 10-second timer in stopRecordVideo leads through the handler to
			// success(STOP_RECORD_VIDEO).
			if (Status.equals("0")) {
				showVideoProgressHint(getResources().getString(R.string.is_recording_movie));
				// 10s后停止录像
				stopRecordVideo(10 * 1000);
			} else {
				sendBroadcast(getResources().getString(R.string.record_fail));
				closeVideoProgressHint();
				// After a failed timed start, recording is restarted in the normal way and the
				// camera is resumed.
				recordVideoInSec(false);
			}
			break;
		case STOP_RECORD_VIDEO:
			if (Status.equals("0")) {
				// 获取文件列表
				showVideoProgressHint(getResources().getString(R.string.stop_movie_record_success));
				// Continues with the file list, and from there the download.
				getFileList();
			} else {
				sendBroadcast(getResources().getString(R.string.stop_movie_record_fail));
				closeVideoProgressHint();
				// The stop failed, so recording is restarted rather than left in an unknown state.
				recordVideoInSec(false);
			}
			break;
		case STOP_RECORD_VIDEO_BEFORE_RECORD:
			// Only after this stop succeeds does the timed recording begin.
			if (Status.equals("0")) {
				Util.showPrintMsg("停止视频录像成功");
				showVideoProgressHint(getResources().getString(R.string.begin_record_movie));
				// 开始录像
				recordVideoInSec(true);
			} else {
				sendBroadcast(getResources().getString(R.string.stop_movie_record_fail));
				closeVideoProgressHint();
			}
			break;
		case DOWNLOAD_PICTURE_FILE:
			break;
		}
	}

	@Override
	public void parserError(int TAG, Exception e) {
		// Any TAG gets the same handling: a hint, then the dialog is closed and the busy flag
		// cleared.
		sendBroadcast(getResources().getString(R.string.server_return_exception));
		closeVideoProgressHint();
	}

	@Override
	public void fail(int TAG, int statusCode, Throwable throwable, String errorResponse) {
		Util.showPrintMsg("fail");
		sendBroadcast(getResources().getString(R.string.network_error));
		closeVideoProgressHint();
	}

	@Override
	public void fileDeal(int TAG, String filePath) {
		// Only the take-photo path is handled; other TAGs are ignored.
		switch (TAG) {
		case TAKE_PHOTO:
			Util.showPrintMsg("filePath=" + filePath);
			if (filePath.length() != 0) {
				String url = "http://"
						+ VLCApplication.DVR_IP
						+ (filePath.substring(2, filePath.length()).replace(
								"\\", "/")) + "?custom=1&cmd=4002";
				Util.showPrintMsg("url=" + url);
				// Without sharing, the URL is only logged; the busy flag was already cleared in
				// success(TAKE_PHOTO).
				if (isShare) {
					showVideoProgressHint(getResources().getString(R.string.is_shareing_photo));
					MHttp.downLoadFile(getNowContext(), DOWNLOAD_PICTURE_FILE, url,
							OperateService.this);
				}
			} else {
				// An empty path means no saved photo, so the chain ends with a failure hint.
				closeVideoProgressHint();
				sendBroadcast(getResources().getString(R.string.save_photo_fail));
			}
			break;
		}
	}

	/**
	 * Sends the same action as the raw-value broadcast but with only a "hint" extra, so receivers
	 * tell the two apart by their extras.
	 */
	private void sendBroadcast(String hint) {
		Intent intent = new Intent("com.wellarel.bluetooth.ble.OperateReceiver");
		intent.putExtra("hint", hint);
		sendBroadcast(intent);
	}

	@Override
	public void endDocument(int TAG) {

	}

	/**
	 * Returns the full JPEG path, or null if any step throws; callers treat null as failure and
	 * clear the busy flag. An existing file with the same name is deleted first.
	 */
	private String saveBitmap(Bitmap bm, String picName) {
		String picPath = null;
		try {
			File firstDir = new File(sdDirS + "/wellarel");
			if (!firstDir.exists()) {
				firstDir.mkdirs();
			}
			File f = new File(SDPATH, picName + ".jpeg");
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream(f);
			// Quality 100 is the highest JPEG setting, so the saved image is as close as possible
			// to the decoded bitmap.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			picPath = SDPATH + picName + ".jpeg";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picPath;
	}

	/**
	 * Writes the in-memory clip as a .mov file and returns its full path, or null if any step
	 * throws.
	 */
	private String saveVideo(byte[] byArray, String picName) {
		ByteArrayInputStream input = new ByteArrayInputStream(byArray);
		String picPath = null;
		try {
			File firstDir = new File(sdDirS + "/wellarel");
			if (!firstDir.exists()) {
				firstDir.mkdirs();
			}
			File f = new File(SDPATH, picName + ".mov");
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream(f);
			// Copies in 4096-byte chunks until read returns -1 at the end of the array.
			byte[] buffer = new byte[4096];
			int readLen;
			while ((readLen = input.read(buffer)) != -1) {
				out.write(buffer, 0, readLen);
			}
			out.flush();
			out.close();
			picPath = SDPATH + picName + ".mov";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picPath;
	}

	/**
	 * getRunningTasks(1) gives the foreground task. The last activity in activityList is finished
	 * only when the top activity belongs to this app's package.
	 */
	private void finishActivity() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// get(0) assumes at least one running task is returned.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		VLCApplication.getAppContext().setDoingBT(false);
		if (null != currentPackageName
				&& currentPackageName.equals(getPackageName())) {
			VLCApplication.finishActivity(VLCApplication.activityList.size() - 1);
		}
	}

	@Override
	public void onDownloadSuccess(int TAG, byte[] byArray) {
		switch (TAG) {
		case DOWNLOAD_VIDEO_FILE: {
			EventBus.getDefault().post(
					new CarmeraActionEvent(CarmeraActionEvent.ACTION_RESUME));
			showVideoProgressHint(getResources().getString(R.string.is_uploading));
			// The current time in milliseconds gives each saved clip a new file name.
			String SDPath = saveVideo(byArray, "" + System.currentTimeMillis());
			if (SDPath != null) {
				Util.showPrintMsg("保存到本地成功：" + SDPath);
				File movie1 = new File(SDPath);
				Util.showPrintMsg("movie1.length=" + movie1.length());
				// 上传到服务器，并返回地址
				upDateMovie(movie1);
				//开始录像
				recordVideoInSec(false);
			} else {
				// Saving failed, so the chain ends here by clearing the busy flag.
				VLCApplication.getAppContext().setDoingBT(false);
			}
			break;
		}
		case DOWNLOAD_PICTURE_FILE: {
			// Closing the dialog clears the busy flag, so it is set again on the next line to keep
			// new presses out while sharing runs.
			closeVideoProgressHint();
			VLCApplication.getAppContext().setDoingBT(true);
			// decodeByteArray returns null when the bytes are not a decodable image, which is
			// handled as a failed download.
			Bitmap bitmap = BitmapFactory.decodeByteArray(byArray, 0,byArray.length);
			if (bitmap == null) {
				sendBroadcast(getResources().getString(R.string.download_photo_fail));
				VLCApplication.getAppContext().setDoingBT(false);
			} else {
				// Share2WX receives the saved path, so the bitmap has to be written out first.
				String SDPath = saveBitmap(bitmap, ""+System.currentTimeMillis());
				if (SDPath != null) {
					File f = new File(SDPath);
					Util.showPrintMsg("length=" + f.length());
					dazhishare share = new dazhishare();
					share.Share2WX(SDPath, this);
				}else {
					VLCApplication.getAppContext().setDoingBT(false);
				}
			}
			break;
		}
		}
	}

	/**
	 * Sends the share text, the coordinates as strings and the clip as video/quicktime. The reply
	 * is parsed as JSON with an "error" field and a "message" object.
	 */
	private void upDateMovie(File movie1) {
		RequestParams params = new RequestParams();
		// shareWord, lat and lng are read at call time, so the upload carries the latest location
		// fix.
		params.put("share_text", shareWord);
		params.put("gps_x", ""+lat);
		params.put("gps_y", ""+lng);
		try {
			params.put("movie1", movie1, "video/quicktime");
		} catch (FileNotFoundException e) {
			sendBroadcast(getResources().getString(R.string.cant_find_file));
			VLCApplication.getAppContext().setDoingBT(false);
			e.printStackTrace();
			return;
		}
		Util.showPrintMsg("params:"+params.toString());
		// The cancel check comes after the params are built, so a cancel during download stops
		// only the network call.
		if (isCancelRequest) {
			Util.showPrintMsg("取消请求了");
		} else {
			MHttp.connect(this, NetsConstant.UPDATE_MOVIE, params,
					0, new MHttp.HttpCallback() {
						@Override
						public void success(int TAG, String result) {
							try {
								Util.showPrintMsg("NetsConstant.UPDATE_MOVIE:"+result);
								JSONObject object = new JSONObject(result);
								// error 0 with a non-null message object is the only case that
								// leads to sharing; every other outcome closes the dialog with a
								// hint.
								if (object.getInt("error") == 0) {
									JSONObject jsonObj = object
											.optJSONObject("message");
									if (jsonObj != null) {
										closeVideoProgressHint();
										// closeVideoProgressHint cleared the flag, so it is set
										// again to block presses while the share dialog is open.
										VLCApplication.getAppContext().setDoingBT(true);
										String playUrl = jsonObj
												.optString("playUrl");
										String path = jsonObj
												.optString("path");
										String preview = jsonObj
												.optString("preview");
										// The preview URL is a plain concatenation: path "p/" and
										// preview "a.jpg" give "p/a.jpg".
										String picUrl = path + preview;
										Log.i("test", "playUrl:" + playUrl);
										Log.i("test", "picUrl:" + picUrl);
										dazhishare share = new dazhishare();
										share.showShareVideo(OperateService.this,
												playUrl, picUrl,shareWord);
									} else {
										sendBroadcast(getResources().getString(R.string.server_return_data_null));
										closeVideoProgressHint();
									}
								} else {
									sendBroadcast(getResources().getString(R.string.request_fail));
									closeVideoProgressHint();
								}
							} catch (JSONException e) {
								sendBroadcast(getResources().getString(R.string.parse_json_error));
								closeVideoProgressHint();
							}
						}

						@Override
						public void fail(int TAG, int statusCode, Throwable throwable,
								String errorResponse) {
							Util.showPrintMsg("errorResponse:"+errorResponse);
							sendBroadcast(getResources().getString(R.string.network_timeout));
							closeVideoProgressHint();
						}
					});
		}
	}

	@Override
	public void onDownLoadFail(int TAG, int statusCode, Throwable throwable, String errorResponse) {
		sendBroadcast(getResources().getString(R.string.network_error));
		VLCApplication.getAppContext().setDoingBT(false);
		switch (TAG) {
		case DOWNLOAD_VIDEO_FILE: {
			EventBus.getDefault().post(
					new CarmeraActionEvent(CarmeraActionEvent.ACTION_RESUME));
			break;
		}
		}
	}

	/**
	 * EventBus calls this on the main thread. It clears both the busy and share flags so the next
	 * press is accepted.
	 */
	public void onEventMainThread(ShareCancelClickEvent event) {
		Log.e("ShareCancelClickEvent", "cancel");
			VLCApplication.getAppContext().setDoingBT(false);
			VLCApplication.getAppContext().setShareDvr(false);
	}

	/**
	 * Both dialog listeners below lead to the same cancel.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleCancel();
		}
	};

	DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// 这里写取消操作
				handleCancel();
			}
			// Returning false leaves the key unconsumed, so the dialog's own back handling still
			// runs after the cancel.
			return false;
		}
	};

	/**
	 * The dialog needs an activity context: CarmeraActivity is tried first, then DazaMainActivity.
	 * With neither, no dialog is shown, but the chain itself continues.
	 */
	private void showVideoProgressHint(String string) {
		// An existing dialog is reused and only its message changes, so repeated calls during a
		// chain update one dialog.
		if (mDialog == null) {
			if(CarmeraActivity.instance!=null) {
				mDialog = new CustomMyDialog(CarmeraActivity.instance, onKeyListener, clickListener);
			}else if(DazaMainActivity.instance!=null) {
				mDialog = new CustomMyDialog(DazaMainActivity.instance, onKeyListener, clickListener);
			}else {
				Util.showPrintMsg("CarmeraActivity.instance==null && DazaMainActivity.instance ==null");
				return;
			}
		}
		mDialog.show();
		mDialog.setHintMessage(string);
	}

	/**
	 * Every request is tagged with this service as context, which is what handleCancel passes to
	 * cancelRequests.
	 */
	private Context getNowContext() {
		return this;
	}
	
	/**
	 * Sets the static flag, then cancels the in-flight requests on both HTTP clients for this
	 * context. Later steps check the flag only in getFileList and upDateMovie.
	 */
	private void handleCancel() {
		isCancelRequest=true;
		HttpUtils.getAsyncHttpClient()
				.cancelRequests(getNowContext(), true);
		if (MHttp.client != null) {
			MHttp.client.cancelRequests(getNowContext(), true);
		}
		closeVideoProgressHint();
		Util.showPrintMsg("dismissDialog");
	}
	
	/**
	 * Also clears the busy flag, so every path through here releases the lock on new presses.
	 * Setting mDialog to null makes the next show create a fresh dialog.
	 */
	private void closeVideoProgressHint() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
		VLCApplication.getAppContext().setDoingBT(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		closeVideoProgressHint();
		if (bleUtil != null) {
			bleUtil.closeCharacteristicChangedReceiverListener(this);
			bleUtil.closeConnectionStateReceiver(this);
			bleUtil.closeErrorConnectStatusReceiver(this);
			bleUtil.unBindService(this);
		}
		if(baidu!=null) {
			baidu.close();
			baidu=null;
		}
		isCancelRequest=false;
		// Needs the proxy from onServiceConnected; if the service already disconnected, the device
		// is left as it is.
		if (mService != null) {
			String addr = SPUtils.getBTDeviceAddress(this);
			if (!TextUtils.isEmpty(addr)) {
				try {
					mService.disconnectDevice(addr);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * 自动开启蓝牙连接
	 */
	private void autoOpenBT() {
		// 检测该手机是否支持BLE功能
		PackageManager pm =getPackageManager();
		// Requires the BLE system feature and an API level above JELLY_BEAN_MR2. Only when both
		// hold is the background auto-connect service started.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Util.showPrintMsg("该手机不支持蓝牙ble，无法正常使用该功能");
			sendBroadcast(getResources().getString(R.string.mobile_not_support_ble));
		} else if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Util.showPrintMsg("该功能只能运行在安卓4.3os上的系统");
				sendBroadcast(getResources().getString(R.string.mobile_version_low_43));
		}else{
			//开启后台自动连接服务
			VLCApplication.getAppContext().startBleAutoService(true);
		}
	}

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; checkState and
	 * onDestroy test for null before using it.
	 */
	private IDeviceCommand mService;

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service. We are communicating with our
		// service through an IDL interface, so get a client-side
		// representation of that from the raw service object.
		mService = IDeviceCommand.Stub.asInterface(service);
		Util.showPrintMsg("onServiceConnected() connected");
	}


	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Dropping the reference makes checkState let commands through and makes onDestroy skip
		// the disconnect.
		mService = null;
		Util.showPrintMsg("onServiceDisconnected() disconnected");
	}

	@Override
	public void onErrorConnectStatusReceive(int errorCode, String error,
			String deviceAddress) {
		Util.showPrintMsg("operateService:errorCode=" + errorCode + "&error=" + error
				+ "&deviceAddress=" + deviceAddress);
		// Only error code 104 is acted on; every other code is just logged.
		if (104 == errorCode) {
			// Marks the link as down. If the auto-connect service is running it is told to
			// disconnect; otherwise autoOpenBT tries to start it.
			BLEAutoConnectService.hasConnect = false;
			//如果有搜索服务，则断开连接
			if(Util.isServiceWork(this, "com.wellarel.bluetooth.ble.BLEAutoConnectService")) {
				EventBus.getDefault().post(new DisconnectBTEvent());
				Util.showPrintMsg("DisconnectBTEvent");
			}else {
				Util.showPrintMsg("autoOpenBT");
				autoOpenBT();
			}
		}
	}

	@Override
	public void onConnectionStateReceive(int connState, boolean isSameDevice) {
		Util.showPrintMsg("connState=" + connState + "&isSameDevice="
				+ isSameDevice);
		// Any state other than connected gets the same handling as error 104.
		if (connState != BluetoothProfile.STATE_CONNECTED) {
			// isSameDevice is only logged; the handling depends on connState alone.
			BLEAutoConnectService.hasConnect = false;
			//如果有搜索服务，则断开连接
			if(Util.isServiceWork(this, "com.wellarel.bluetooth.ble.BLEAutoConnectService")) {
				EventBus.getDefault().post(new DisconnectBTEvent());
			}else {
				autoOpenBT();
			}
		}
	}

}
