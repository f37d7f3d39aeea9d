/*
 * Shows a live MJPEG preview from a networked video recorder and drives it over HTTP: each control
 * sends a GET such as /?custom=1&cmd=2001&par=1 to VLCApplication.LastConnectIP, and replies are
 * read as XML Status and Value elements. Recording and photo mode are tracked in recordState and
 * carmeraMode, which are updated by the HTTP callbacks, the photo-mode idle thread and a status
 * socket on port 3333. onResume reconnects the stream and the status socket, syncs the recorder's
 * date, then its time, then its lock state, and may start recording. onPause stops the stream and
 * closes the socket. Broadcast receivers react to share requests and Wi-Fi loss, and EventBus
 * events pause playback, resume recording or toggle the mode.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bll.Mode;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.core.DoubleClickExitHelper;
import com.wellarel.core.MyDialog2;
import com.wellarel.onekeyshare.dazhishare;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.utils.HttpUtils;
import com.wellarel.utils.I18nUtil;
import com.wellarel.utils.Util;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;
import de.mjpeg.MjpegView.MjpegInputStream;
import de.mjpeg.MjpegView.MjpegView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dom4j.Element;

/**
 * Besides the MJPEG view, a Vitamio player path runs through the listener callbacks: onPrepared
 * and onVideoSizeChanged each set one flag, and playback starts only once both are true, from
 * whichever callback comes second.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale", "SimpleDateFormat" })
public class CarmeraActivity extends BaseActivity implements
		SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
	private final String TAG = "MediaPlayerDemo";
	private AsyncHttpClient client;
	private RelativeLayout carmeraView;
	private RelativeLayout carmeraContentLayout;
	private Button btncarmera;
	// Display names for the four view modes, indexed by the same 0 to 3 value that picks a URL
	// from CameraMode.
	private String[] carmeraModeName;// 模式名称
	private View cvView;// 视频视图
	private ImageView btnaudioicon;// 喇叭
	private ImageView fullImg;
	private RelativeLayout rl_full;
	private LinearLayout recordTipContentLayout;
	private Chronometer chronometer_time;
	private ImageView lock;
	private Handler handler;
	private TextView textView2;
	private LinearLayout reconnectLayout;
	private RelativeLayout.LayoutParams params;
	public static boolean isCurrentWindow = false;
	// Dialog used by the private Show and Hide helpers; it is static, so every instance of the
	// activity shares one dialog reference.
	private static Dialog _builder;
	// Set to the running activity in onCreate and cleared in onDestroy, so other code can reach
	// the live screen or see that there is none.
	public static CarmeraActivity instance = null;
	private shareBroadCast shareCast;
	// Both share actions are registered with shareCast, but only this one triggers ShareImage; the
	// completion action is received and causes no change.
	private String shareAction = "WELLAREL.ONE.KEY.SHARE";
	private String shareCompleteAction = "WELLAREL.ONE.KEY.SHARE.COMPLETE";
	private Util util;
	public static boolean IsSharing = false;
	// Loop condition for photoRunnable. The idle thread clears it when it ends, and onDestroy
	// clears it so that a running thread leaves its loop after its current one-second sleep.
	private boolean check3MinFlag = true;
	// Set by checkPhotoTimer and by AutoChangeModeEvent while the idle thread runs; on its next
	// tick the thread sees it and restarts its count from zero instead of counting.
	private boolean photoAgain = false;
	// Null whenever no idle thread is running; checkPhotoTimer starts a new thread only in that
	// case, and the thread nulls it before it ends.
	private Thread thread;// 拍照模式下无操作计时线程
	// Seconds of inactivity counted by the idle thread in photo mode; takePhotos and
	// checkPhotoTimer reset it to 0, so each photo restarts the 10-second wait.
	private int count = 0;
	// 0 when not recording and 1 while recording, following the recorder: it is set by the start
	// and stop request callbacks, by getDVRState and by the status-socket runnables. Settings and
	// the file manager check it to decide whether to warn first.
	private int recordState = 0;// 录像
	private String currentShareImagePath = "";
	// Changed only after the recorder confirms a switch, in ChangeMode, changeModeToRecording and
	// changeModeToVideo.
	private int carmeraMode = 1;// 0:拍照 1:录像
	// URL templates whose %s is filled with the recorder address; rechangeCameraMode picks one by
	// index 0 to 3, which sends the par values 0, 2, 3 and 4 in turn.
	private String CameraMode[] = {
		"http://%s/?custom=1&cmd=3028&par=0",
		"http://%s/?custom=1&cmd=3028&par=2",
		"http://%s/?custom=1&cmd=3028&par=3",
		"http://%s/?custom=1&cmd=3028&par=4"
	};
	private static MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	// Size computed by screenSizeChange and the two readiness flags below belong to the Vitamio
	// path; doCleanUp resets all four, so a new prepare needs both callbacks again.
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	// False after this screen opens settings or the file manager, and true again in onResume.
	// While it is false the idle thread skips its automatic switch and the heart check does not
	// run; startRec also picks its timer branch by it.
	private boolean isResume = true;

	// Builds the screen and registers everything that onDestroy undoes: the EventBus subscription,
	// the share and network receivers and the clock messages. The wake lock is only created here;
	// onResume acquires it and onPause releases it. Stream loading starts at once through load.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I18nUtil.reloadLanguageAction(this);
		Vitamio.isInitialized(this);
		carmeraView = (RelativeLayout) View.inflate(this,
				R.layout.view_carmera_home, null);
		BaseContent.addView(carmeraView);
		Title.setText(R.string.recorder);
		ActionMenu.setBackgroundColor(Color.parseColor("#000000"));
		Reback.setVisibility(View.GONE);
		handler = new Handler();
		carmeraModeName = getResources().getStringArray(R.array.carmera_mode_name);
		client = new AsyncHttpClient();
		// Registration makes the onEventMainThread methods below receive posted events; onDestroy
		// undoes it.
		EventBus.getDefault().register(this);
		isCurrentWindow = true;
		instance = this;
		// 在需要保持屏幕一直处亮的地方设置
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Keeps the screen on. It is acquired in onResume and released in onPause.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		util = new Util();
		// Prepares the click sounds that startOrStopRecod and takePhotos play by numeric id.
		util.initSoundPool(this);
		LinearLayout settingLayout = (LinearLayout) carmeraView
				.findViewById(R.id.carmera_setting);
		settingLayout.setOnClickListener(this);
		LinearLayout photoLayout = (LinearLayout) carmeraView
				.findViewById(R.id.carmera_photo);
		photoLayout.setOnClickListener(this);
		btncarmera = (Button) carmeraView.findViewById(R.id.btncarmera);
		btncarmera.setOnClickListener(this);

		carmeraView.findViewById(R.id.btnrightLabel).setOnClickListener(this);
		carmeraView.findViewById(R.id.txtcarmeramode).setOnClickListener(this);

		// The video view is a separate layout that is added into carmeraContentLayout further
		// down, so its child views are looked up on cvView rather than on carmeraView.
		cvView = View.inflate(this, R.layout.view_carmera_videoview, null);
		tv_data_time = (TextView) cvView.findViewById(R.id.tv_data_time);
		lock = (ImageView) cvView.findViewById(R.id.lock);
		mPlayer = (MjpegView) cvView.findViewById(R.id.mv);
		fullImg = (ImageView) cvView.findViewById(R.id.iv_full_img);
		rl_full = (RelativeLayout) cvView.findViewById(R.id.rl_full);
		rl_full.setOnClickListener(this);
		//用于去除黑边
		mPlayer.setDisplayMode(4);// 图片按什么方式显示：填充、适应、原始大小
		mPlayer.showFps(false);// 显示当前每秒的帧数
		// 设置流媒体
		load();
		// Starts the self-reposting clock in mTimeHandler; the first update comes one second
		// later.
		mTimeHandler.sendEmptyMessageDelayed(0, 1000);
		btnaudioicon = (ImageView) cvView.findViewById(R.id.btnaudioswitch);
		btnaudioicon.setOnClickListener(this);
		recordTipContentLayout = (LinearLayout) cvView
				.findViewById(R.id.recordtipcontent);
		recordTipContentLayout.setVisibility(View.INVISIBLE);
		chronometer_time = (Chronometer) cvView.findViewById(R.id.chronometer);
		// Segment rollover: when the elapsed text reaches the segment length chosen by
		// VideoTimeSize (1 is 03:00, 2 is 05:00, 3 is 10:00), the lock icon is hidden and
		// getDVRState(0) queries the recorder. If it is still recording, the chronometer restarts
		// at 00:00 for the next segment. Any other VideoTimeSize value never matches.
		chronometer_time
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					@Override
					public void onChronometerTick(Chronometer chronometer) {
						if ((DvrSetting.VideoTimeSize == 1 && chronometer.getText().equals(
								"03:00"))
								|| (DvrSetting.VideoTimeSize == 2 && chronometer.getText()
										.equals("05:00"))
								|| (DvrSetting.VideoTimeSize == 3 && chronometer.getText()
										.equals("10:00"))) {
							if (lock.getVisibility() == View.VISIBLE) {
								lock.setVisibility(View.INVISIBLE);
							}
							getDVRState(0);
						}
					}
				});
		reconnectLayout = (LinearLayout) cvView
				.findViewById(R.id.reconnectdevice);
		textView2 = (TextView) cvView.findViewById(R.id.textView2);
		reconnectLayout.setOnClickListener(this);
		carmeraContentLayout = (RelativeLayout) carmeraView
				.findViewById(R.id.carmera_content);
		carmeraContentLayout.addView(cvView);
		shareCast = new shareBroadCast();
		IntentFilter sfilter = new IntentFilter();
		sfilter.addAction(shareAction);
		sfilter.addAction(shareCompleteAction);
		// Both receivers stay registered for the whole life of the activity, not just while it is
		// resumed, and both are unregistered in onDestroy.
		this.registerReceiver(shareCast, sfilter);
		networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		this.registerReceiver(networkConnectChangedReceiver, filter);
	}

	// Restarts the MJPEG stream from port 8192 of the recorder. DataLoadingTask stops any stream
	// that is still playing before it connects, and isSuspended is cleared so that onResume does
	// not load a second time.
	private void load(){
		mPlayer.setResolution(1080, 720);
		isSuspended = false;
		new DataLoadingTask().execute("http://" + VLCApplication.LastConnectIP + ":8192");
	}
	/**
	 * @des 设置dvr 时间
	 * */
	private void setDvrDate(String currentDate){
		// First link of a chain: the date (yyyy-MM-dd) is sent with cmd 3005. Only on success is
		// the time sent, and only after that is the lock state read. Any failure ends the chain
		// without notice.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3005&str=" + currentDate;
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The time is taken when the date reply arrives, not when the chain started, so it
				// is read just before cmd 3006 is sent.
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
				String currentTime = format.format(new Date(System.currentTimeMillis()));
				setDvrTime(currentTime);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
		});
	}
	private void setDvrTime(String currentTime){
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3006&str=" + currentTime;
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				getLockState();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
		
	}
	/**
	 * @des 获取加锁状态
	 * */
	protected void getLockState() {
		// The lock icon is only turned on here, when Status is "0" and Value is "1". Hiding it is
		// left to stopRec, the segment rollover, onPause and the stopped-status runnable.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2023";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(statusCode == 200){
					String status = DVRHttp.PraseXML(responseBody, "Status").getText();
					if("0".equals(status)){
						String lockValue = DVRHttp.PraseXML(responseBody, "Value").getText();
						if ("1".equals(lockValue)) {
							lock.setVisibility(View.VISIBLE);
						}
					}
				}
			}


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

		});

	}
	/**
	 * @des 转换录音模式
	 * */
	private void SwitchAudio() {
		// The dialog text follows the current RecordAudio, and 0 shows the turn-on text. The
		// request then asks for the opposite state: par=0 when audio is on (1), par=1 otherwise.
		MyDialog2.Show(getResources().getString(R.string.is_doing)
				+ (DvrSetting.RecordAudio == 0 ? getResources().getString(R.string.open_record) : getResources().getString(R.string.close_record)), this, true);
		String apiString = "";
		if (DvrSetting.RecordAudio == 1) {
			apiString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=0";
		} else {
			apiString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=1";
		}
		String tip = getResources().getString(R.string.open_record_success);
		if (DvrSetting.RecordAudio == 1) {
			tip = "关闭录音";
		}
		// The toast text is fixed before the request is sent, so both callbacks show the same
		// message.
		final String msg = tip;
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(apiString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
				MyDialog2.Hide();
				// RecordAudio is flipped only when the request succeeds. The icon is then updated,
				// the new value is saved under the cmd 2007 key with the current time, and
				// DvrSetting.Init runs.
				DvrSetting.RecordAudio = DvrSetting.RecordAudio == 0 ? 1 : 0;
				int i = DvrSetting.RecordAudio == 1 ? R.drawable.iconfont_luyin_w : R.drawable.iconfont_luyin_r;
				btnaudioicon.setImageResource(i);
				Toast.makeText(CarmeraActivity.this, msg, Toast.LENGTH_SHORT).show();
				LocalConfig config = new LocalConfig();
				config.Save("DVR_SETTING_CMD(2007)", DvrSetting.RecordAudio + "", System.currentTimeMillis());
				DvrSetting.Init();
			}

			@Override
			public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(CarmeraActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	// Starts or restarts the photo-mode idle countdown. When no thread is running a new one
	// starts; otherwise photoAgain tells the running thread to begin again, so only one idle
	// thread exists at a time.
	private void checkPhotoTimer() {
		count = 0;
		check3MinFlag = true;
		if (thread == null) {
			photoAgain = false;
			thread = new Thread(photoRunnable);
			thread.start();
		} else {
			photoAgain = true;
		}
	}

	// Ticks once a second on a background thread. In photo mode it counts idle seconds, and at the
	// 10th it ends and sends message 11 to mHandler if the screen is still resumed and in photo
	// mode; the main thread then switches to video. In video mode it ends on its next tick.
	// Example: a photo taken at second 7 resets count to 0, so the switch comes 10 ticks later.
	private Runnable photoRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				while (check3MinFlag) {
					Thread.sleep(1000);
					if (photoAgain) {
						// 如果外面停止使用，但是睡眠还没结束
						count = 0;
						photoAgain = false;
					} else {
						if (carmeraMode == 0) {
							count++;
							if (count >= 10) {
								check3MinFlag = false;
								if (mHandler != null && carmeraMode == 0
										&& isResume) {// 先停止计时，然后切换到录像模式
									mHandler.sendEmptyMessage(11);
								}
								// Nulled before the loop exits so that the next checkPhotoTimer
								// call starts a fresh thread.
								thread = null;
							}
						} else {
							check3MinFlag = false;
							thread = null;
						}
					}
				}
			} catch (InterruptedException ie) {
			}
		}
	};

	// Runs on the main thread and ignores msg.what. The mode is checked again because the user may
	// have switched to video after the message was sent.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (carmeraMode == 0) {
				ChangeMode(1);
			}
		}
	};

	// 点击事件 btncarmera：录像/拍照按钮 btnrightLabel：拍照模式 txtcarmeramode：录像模式
	// carmera_photo：相册 btnaudioswitch：录音开关
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnrechangecarmera:
			break;
		case R.id.btnrightLabel:// 切换模式--图像
			MyDialog2.Show(getResources().getString(R.string.is_shifting_take_photo_mode), this, false);
			stopRecForPhotoMode();
			break;
		case R.id.txtcarmeramode:// 切换模式--非图像
			MyDialog2.Show(getResources().getString(R.string.is_shifting_take_video_mode), this, false);
			ChangeMode(1);
			break;
		case R.id.btnaudioswitch:// 录音开关
			SwitchAudio();
			break;
		case R.id.notlogin:
			intent.setClass(CarmeraActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.btncarmera:
			startOrStopRecod();
			break;
		case R.id.carmera_setting:// 设置
			// The switch to video is requested without waiting, and recordState is checked right away.
			if (carmeraMode == 0) {
				changeModeToVideo();
			}
			if (recordState == 1) {
				showHintStopRecDialog(1);
			} else if (recordState == 0) {
				intent.setClass(CarmeraActivity.this, SettingMoreActivity.class);
				startActivity(intent);
				isResume = false;
			}
			break;
		case R.id.carmera_photo:// 相册
			if (recordState == 1) {// 启动录像存在在录像模式切换到相册的情况
				showHintStopRecDialog(2);
			} else if (recordState == 0) {
				intent.setClass(CarmeraActivity.this,
						CarmeraPhotoManagerActivity.class);
				startActivity(intent);
				isResume = false;
			}
			break;
		case R.id.rl_full:
			// 横屏全屏
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Requesting the other orientation triggers onConfigurationChanged, which resizes
				// the preview and shows or hides the bottom toolbar. The icon shows what the next
				// tap will do.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				fullImg.setImageResource(R.drawable.fullscreen);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				fullImg.setImageResource(R.drawable.exit_fullscreen);
			}
			break;
		case R.id.reconnectdevice:
			// After the label switches to the connecting text, execution continues into the
			// default branch, so super.onClick also handles the reconnect view.
			textView2.setText(getResources().getString(R.string.connecting_device));
			textView2.setTextColor(0x88FFFF00);
		default:
			super.onClick(v);
			break;
		}
	}

	private void fileManager() {
		// Stops recording (cmd 2001, par 0) before opening the file manager. If Status is not "0",
		// the same request is sent again at once, and this repeats until the recorder reports 0 or
		// a request fails. A failure hides the dialog and reports the device as disconnected.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String status = DVRHttp.PraseXML(responseBody, "Status").getText();
				if ("0".equals(status)) {
					Intent intent = new Intent();
					MyDialog2.Hide();
					intent.setClass(CarmeraActivity.this, CarmeraPhotoManagerActivity.class);
					startActivity(intent);
					isResume = false;
				} else {
					fileManager();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(CarmeraActivity.this,R.string.device_disconnected,Toast.LENGTH_SHORT).show();
			}

		});
	}

	// In video mode the button toggles recording by recordState. In photo mode it takes one photo, and
	// CaptureMode 2 takes a second one 2 s later.
	private void startOrStopRecod() {
		if (carmeraMode == 1) {
			if (recordState == 1) {
				util.playSound(this, 3, 0);
				stopRec();
			} else if (recordState == 0) {
				util.playSound(this, 2, 0);
				startRec();
			}
		} else if (carmeraMode == 0) {// 拍照
			takePhotos();
			if (2 == DvrSetting.CaptureMode)// 如果是连拍
			{
				// The second shot is scheduled 2000 ms after the first request is sent, without
				// waiting for its reply; each shot shows and hides its own dialog.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						takePhotos();
					}

				}, 2000);
			}
		}
	}

	// Sends cmd 1001. count is reset first, so a running idle thread restarts its 10-second wait.
	// The success toast appears only when Status is "0"; any other status just closes the dialog.
	private void takePhotos() {
		util.playSound(this, 1, 0);
		count = 0;
		MyDialog2.Show(getResources().getString(R.string.taking_photo), this, false);
		HttpUtils.getAsyncHttpClient().get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=1001", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				MyDialog2.Hide();
				String status = DVRHttp.PraseXML(responseBody, "Status").getText();
				if ("0".equals(status)) {
					Toast.makeText(CarmeraActivity.this, R.string.tack_photo_success,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(CarmeraActivity.this, R.string.tack_photo_fail, Toast.LENGTH_SHORT).show();
			}

		});

	}

	// Sends cmd 2001 with par 0. On success the button, the tip and the timer return to idle, and
	// the timer is zeroed before it stops. On failure recordState stays 1 and the stop icon
	// remains, because the recorder is taken to be still recording.
	private void stopRec() {
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				recordState = 0;
				btncarmera.setBackgroundResource(R.drawable.rec_start);
				recordTipContentLayout.setVisibility(View.INVISIBLE);
				chronometer_time.setBase(SystemClock.elapsedRealtime());//计时器清零
				chronometer_time.stop();
				if (lock.getVisibility() == View.VISIBLE) {
					lock.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				recordState = 1;
				btncarmera.setBackgroundResource(R.drawable.rec_stop);
			}

		});
	}

	// The view tag holds the next mode index, and values above 3 wrap to 0. On success the tag
	// moves one step round the cycle 0, 1, 2, 3, 0. Example: tag 3 sends CameraMode[3] (par=4) and
	// the tag becomes 0. On failure the tag is left unchanged, so the next tap retries the same
	// mode.
	private void rechangeCameraMode(final View view) {
		int mode = Integer.parseInt(view.getTag().toString());
		if (mode > 3)
			mode = 0;
		final String api = String.format(CameraMode[mode], VLCApplication.LastConnectIP);
		final int cmode = mode;
		MyDialog2.Show(getResources().getString(R.string.shifting_view_mode), this, true);
		client.get(api, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(CarmeraActivity.this, R.string.shifting_view_fail, Toast.LENGTH_SHORT).show();
				MyDialog2.Hide();
			}

			@Override
			public void onSuccess(int arg0, Header[] headers, byte[] responseBody) {
				String resuString = new String(responseBody);
				Log.d("t_carmera", resuString);
				Toast.makeText(CarmeraActivity.this, "2131099983[" + carmeraModeName[cmode] + "]2131099984", Toast.LENGTH_SHORT).show();
				int ccmode = cmode + 1;
				if (ccmode > 3)
					ccmode = 0;
				view.setTag(ccmode);
				MyDialog2.Hide();
			}
		});

	}

	private void openCarmeraSetting() {

		// Follows the same stop-then-open pattern as fileManager: recording is stopped with cmd
		// 2001 par 0, and the request repeats until Status is "0". Only then does
		// SettingMoreActivity open and isResume become false.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String status = DVRHttp.PraseXML(responseBody, "Status").getText();
				if ("0".equals(status)) {
					Intent intent = new Intent();
					MyDialog2.Hide();
					intent.setClass(CarmeraActivity.this, SettingMoreActivity.class);
					startActivity(intent);
					isResume = false;
				} else {
					openCarmeraSetting();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(CarmeraActivity.this, "请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	// Clears the computed size and both readiness flags, so startVideoPlayback runs again only
	// after the next prepare and size callbacks.
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	// Stopping and resetting keep the static player object; releaseMediaPlayer is what frees it.
	public void onCompletion(MediaPlayer mp) {
		MyDialog2.Hide();
		mMediaPlayer.stop();
		mMediaPlayer.reset();
	}

	public void onBufferingUpdate(MediaPlayer mediaplayer, int percentage) {
	}

	// The preview layout params are captured here, and startVideoPlayback and
	// onConfigurationChanged resize the preview only after this has run. The flag check starts
	// playback only if onVideoSizeChanged has already run; otherwise that callback starts it.
	public void onPrepared(MediaPlayer mediaplayer) {
		params = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
		fullImg.setOnClickListener(this);
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
			MyDialog2.Hide();
			reconnectLayout.setVisibility(View.GONE);
			// A launch with the one-key-photo action shares one frame. The action is cleared
			// first, so later prepares in the same activity do not share again.
			String action = getIntent().getAction();
			if (action != null && action.equals("com.wellarel.onekeyphoto")) {
				getIntent().setAction("");
				ShareImage(this);
			}
		}
	}

	// Does nothing when there is no media player. Otherwise it shows the share dialog and waits
	// 2000 ms. It then saves the current frame as a PNG with a random name in the cache directory
	// and passes that path to the share helper. A null frame or a write error closes the dialog.
	public void ShareImage(final Context context) {
		if(mMediaPlayer != null) {
			IsSharing = true;
			// The cancel handler clears its own reference when the dialog cancels it, so a later
			// dialog does not reuse it.
			MyDialog2.cancelHandler = new Handler() {
				public void handleMessage(Message msg) {
					MyDialog2.cancelHandler = null;
				}
			};
			MyDialog2.Show(getResources().getString(R.string.starting_one_key_share), context, true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()  {
					Bitmap cBitmap = mMediaPlayer.getCurrentFrame();
					if(cBitmap == null){MyDialog2.Hide(); return;}
					String fpath = context.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".PNG";
					File f = new File(fpath);
					if (f.exists()) {
						f.delete();
					}
					try {
						FileOutputStream out = new FileOutputStream(f);
						cBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.flush();
						out.close();
						currentShareImagePath = fpath;
						dazhishare share = new dazhishare();
						share.Share2WX(currentShareImagePath, CarmeraActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
						MyDialog2.Hide();
					}
				}
			},2000);
		}
	}
	
	// 按视频宽高比计算显示窗口大小
	private void screenSizeChange(int width, int height){
		int w;
		int h;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			h = carmeraContentLayout.getHeight();
			w = (int) ((float) width / height * h);
		} else {
			w = carmeraContentLayout.getWidth();
			h = (int) ((float) height / width * w);
		}
		mVideoWidth = w;
		mVideoHeight = h;
	}
	
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		Util.showPrintMsg("onVideoSizeChanged");
		// Zero sizes are rejected before screenSizeChange, which divides by both dimensions.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		screenSizeChange(width, height);
		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	// EventBus calls this on the main thread. A pause event frees the player and resets the size
	// state; a resume event only logs.
	public void onEventMainThread(CarmeraActionEvent event) {
		if (event.getType() == CarmeraActionEvent.ACTION_PAUSE) {
			if (mMediaPlayer != null) {
				Log.e(TAG, "CarmeraActionEvent.ACTION_PAUSE");
				releaseMediaPlayer();
				doCleanUp();
			}
		} else if (event.getType() == CarmeraActionEvent.ACTION_RESUME) {
			Log.e(TAG, "CarmeraActionEvent.ACTION_RESUME");
		}
	}

	public void onEventMainThread(ResumeRecordEvent event) {
		resumeRecordMovie();
	}

	private void resumeRecordMovie() {
		// Sends the start-recording command and ignores both outcomes. The button and the timer
		// change only through other paths, such as the status socket's recording runnable.
		String url = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=1";
		HttpUtils.getAsyncHttpClient().get(this, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

		});
	}

	// In video mode the event switches to photo mode. In photo mode it counts as activity and
	// makes the idle thread restart its count.
	public void onEventMainThread(AutoChangeModeEvent event) {
		if (carmeraMode == 1) {
			ChangeMode(0);
		} else {
			photoAgain = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
		if (shareCast != null) {
			unregisterReceiver(shareCast);
			shareCast = null;
		}
		unregisterReceiver(networkConnectChangedReceiver);
		EventBus.getDefault().unregister(this);
		MyDialog2.Cancel();
		instance = null;
		check3MinFlag = false;
		thread = null;
		mTimeHandler.removeMessages(0);
	}

	// Nulling after release makes repeat calls, such as a pause event followed by onDestroy, do
	// nothing.
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// Applies the size from screenSizeChange only when onPrepared has captured the layout params.
	// The player is then started only if it is not already playing, so a second call does not
	// restart it.
	private void startVideoPlayback() {
		if (params != null) {
			params.height = mVideoHeight;
			params.width = mVideoWidth;
			mPreview.setLayoutParams(params);
		}
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MyDialog2.Hide();
		reconnectLayout.setVisibility(View.VISIBLE);
		mMediaPlayer.stop();
		return false;
	}

	// Switches the recorder to photo (0) or video (1) through Mode and waits for its handler
	// message, where what 0 means failure. isChangeMode blocks a second request while one is
	// pending. On success in video mode a start-recording request follows, and only its reply sets
	// recordState to 1 and shows the stop icon. After that the stream is reloaded, carmeraMode is
	// updated and the active label turns red. Photo mode with AUTO_REC 1 also starts the idle
	// countdown.
	private void ChangeMode(final int type) {// type 0：拍照 1：录像
		// 隐藏录像提示框
		recordTipContentLayout.setVisibility(View.INVISIBLE);
		if (isChangeMode) {
			Toast.makeText(this, R.string.shifting, Toast.LENGTH_SHORT).show();
			return;
		}
		isChangeMode = true;
		Mode mode = new Mode();
		mode.ChangeMode(type, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so any reply, success or failure, lets the next switch through.
				isChangeMode = false;
				MyDialog2.Hide();
				if (msg.what == 0) {
					Toast.makeText(CarmeraActivity.this, type == 0 ? R.string.shift_to_take_photo_fail : R.string.shift_record_mode_fail, Toast.LENGTH_SHORT).show();
				} else {
                    if(type==1)
                    {
						String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=1";
						HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								if (statusCode == 200) {
									String status = new String(responseBody);
								}
								if(type==0)
								{
									btncarmera.setBackgroundResource(R.drawable.rec_start);
								}
								else if(type==1)
								{
									recordState = 1;
									lock.setVisibility(View.INVISIBLE);
									btncarmera.setBackgroundResource(R.drawable.rec_stop);
									//显示当前时间
									recordTipContentLayout.setVisibility(View.VISIBLE);
									chronometer_time.setBase(SystemClock.elapsedRealtime());
									chronometer_time.start();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							}

						});
                    }
					if(type==0)
					{
						recordTipContentLayout.setVisibility(View.INVISIBLE);
					}
					load();
					isSuspended = false;
					MyDialog2.Hide();
					// The neutral button image is set now; in video mode the later start-recording
					// reply replaces it with the stop icon.
					btncarmera.setBackgroundResource(R.drawable.carmera_selector);
					carmeraMode = type;
					if (carmeraMode == 0) {
						((TextView) carmeraView.findViewById(R.id.txtcarmeramode)).setTextColor(Color.WHITE);
						((TextView) carmeraView.findViewById(R.id.btnrightLabel)).setTextColor(Color.parseColor("#fc3635"));
						lock.setVisibility(View.INVISIBLE);
					} else {
						((TextView) carmeraView.findViewById(R.id.txtcarmeramode)).setTextColor(Color.parseColor("#fc3635"));
						((TextView) carmeraView.findViewById(R.id.btnrightLabel)).setTextColor(Color.WHITE);
					}

					if (type == 0 && DvrSetting.AUTO_REC == 1) {
						checkPhotoTimer();// 开始检查无操作定时器
					}

				}
			}
		});

	}

	private void Show(String Msg, Context context, boolean isCanCancel) {

		// Shows a loading dialog kept in the static _builder, and shows nothing but a log message
		// while the activity is finishing. The dialog ignores the back key and touches outside it.
		// Its cancel button also clears isChangeMode, so a stuck mode switch can be retried.
		Activity activity = (Activity) context;
		if (activity.isFinishing()) {
			Util.showPrintMsg("(Activity)context).isFinishing()");
		}else{
			boolean isCancelable = false;
			View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
			TextView tv = (TextView) view.findViewById(R.id.loading_textView1);
			tv.setText(Msg);
			_builder = new Dialog(context,R.style.dialog);
			_builder.setContentView(view);
			_builder.show();
			_builder.setCancelable(isCancelable);// 不可以用“返回键”取消
			_builder.setCanceledOnTouchOutside(isCancelable);

			view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isChangeMode = false;
					if (_builder != null)
						_builder.cancel();
				}
			});
		}
	}

	private void Hide() {
		if (_builder != null)
			_builder.cancel();
	}

	// True only when onPause stopped a live stream. onResume reloads the stream only in that case,
	// and load clears the flag again.
	private boolean isSuspended = false;
	// The wake lock is created in onCreate, acquired at the end of onResume and released at the
	// start of onPause, so it is held only while the screen is in front.
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	// The stream is stopped and isSuspended is set so that onResume reopens it. The timer and task
	// are cancelled and nulled so that onResume creates new ones. The status socket is closed, which
	// ends its reader thread; onResume opens a new one.
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		if (mPlayer != null && mPlayer.isStreaming()) {
			mPlayer.stopPlayback();
			isSuspended = true;
		}
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
		if (heartTask != null) {
			heartTask.cancel();
			heartTask = null;
		}
		// The lock icon is hidden here because onResume asks the recorder again through the date,
		// time and lock-state chain.
		if (lock.getVisibility() == View.VISIBLE)
			lock.setVisibility(View.INVISIBLE);
		try {
			if (statusSocket != null)
				statusSocket.close();
		} catch (IOException e) {
		}
	}

	// Frame-rate text saved by the last heart check and compared against the view's current value.
	private String fps = "";// 记录上一幅的记录
	// Message 1 comes from heartTask. heart is set back to 0 on every tick, so the check finds it at 0
	// only if nothing set it to 1 since the previous tick. It is also skipped while the warning
	// dialog is shown or the activity is not resumed.
	Handler heartHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (heart == 0 && isShowDialog == 0 && isResume) {
					fps = mPlayer.getFps();
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < 10000000; i++) {
						if (fps == mPlayer.getFps()) {
							list.add(mPlayer.getFps());
						}
					}
					if (list.size() == 10000000) {// 心跳停止
						recordTipContentLayout.setVisibility(View.INVISIBLE);
						// The same dvr_close broadcast is sent when Wi-Fi is lost. Returning here
						// skips the reset, so heart stays 0.
						Intent mIntent = new Intent("dvr_close");
						sendBroadcast(mIntent);
						return;
					}
				}
				heart = 0;
			}
			super.handleMessage(msg);
		}
	};
	// Created in onResume when it is null, and cancelled and nulled in onPause. A cancelled Timer
	// cannot accept new tasks, so each resume needs a new one.
	private Timer heartTimer;
	// Posts message 1 to heartHandler from the timer thread. onPause cancels and nulls it, and
	// onResume builds a replacement with the same body, because a cancelled TimerTask cannot be
	// scheduled again.
	TimerTask heartTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			heartHandler.sendMessage(message);
		}
	};

	@Override
	protected void onResume() {
		try {
			// connectSocket only starts a thread, so connection errors surface on that thread and
			// are not caught here.
			connectSocket();
		} catch (IOException e) {
		}
		if (heartTimer == null) {
			heartTimer = new Timer();

		}
		if (heartTask == null) {
			heartTask = new TimerTask() {

				@Override
				public void run() {
				
					Message message = new Message();
					message.what = 1;
					heartHandler.sendMessage(message);
				}
			};
		}
		if (mPlayer != null && isSuspended) {
			load();
			isSuspended = false;
		}
		// Date and time go out as separate requests: this date is sent first, and setDvrDate's
		// callback then sends the time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = format.format(new Date(System.currentTimeMillis()));
		setDvrDate(currentDate);

		isResume = true;
		isShowTime = 1;
		heart = 1;
		if (DvrSetting.RecordAudio == 0) {
			btnaudioicon.setImageResource(R.drawable.iconfont_luyin_r);
		} else if (DvrSetting.RecordAudio == 1) {
			btnaudioicon.setImageResource(R.drawable.iconfont_luyin_w);
		}
		if (DvrSetting.AUTO_REC == 1) {
			if (carmeraMode == 0) {// 自动录像，当前是拍照模式转换为视频模式
				changeModeToRecording();
			} else {
				startRec();
			}
		}else if(DvrSetting.AUTO_REC == 0 && carmeraMode == 1){
			startRec();
		}

		super.onResume();
		wakeLock.acquire();
	}

	// The status socket connects and reads in a blocking loop, so it runs on its own thread, since
	// the platform rejects network calls on the main thread. An I/O error ends that thread after
	// its trace is printed.
	private void connectSocket() throws IOException {

		Thread t = new Thread() {
			public void run() {
				try {
					connectStatusSocket();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

	}

	// Written by the reader thread and closed by onPause on the main thread; volatile makes the
	// newest socket visible to onPause.
	private volatile Socket statusSocket;

	protected void connectStatusSocket() throws IOException {
		// Port 3333 carries the recorder's status messages. Closing this socket from onPause makes
		// the blocked readLine throw, which ends the thread.
		Socket sock = statusSocket = new Socket(VLCApplication.LastConnectIP, 3333);
		InputStream stream = sock.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String aString;
		// Each pass reads a group of four lines and tests it for status codes in the order 14, 1,
		// 2. Only the first match in a group acts. Every UI change is posted to the main-thread
		// handler, because this loop runs on a background thread. The loop ends when the stream
		// ends.
		while ((aString = br.readLine()) != null) {
			// If the stream ends inside a group, readLine returns null and string concatenation
			// adds the text "null", which matches none of the tests. The next readLine then
			// returns null and ends the loop.
			aString += br.readLine() + br.readLine() + br.readLine();
			if (aString.contains("<Status>14</Status>")) {//视频加锁
				new Thread() {
					public void run() {
						// handler was created on the main thread in onCreate, so the posted
						// runnable updates the views on that thread.
						handler.post(runnableLocked);
					}
				}.start();
			} else if (aString.contains("<Status>1</Status>")) {
				new Thread() {
					public void run() {
						handler.post(runnableRecording);
					}
				}.start();
			} else if (aString.contains("<Status>2</Status>")) {
				new Thread() {
					public void run() {
						handler.post(runnableStopped);
					}
				}.start();
			}
		}
		sock.close();
	}

	// Shows the lock icon with a toast. The icon stays until a stop, a segment rollover or onPause
	// hides it.
	Runnable runnableLocked = new Runnable() {
		@Override
		public void run() {
			lock.setVisibility(View.VISIBLE);
			Toast.makeText(CarmeraActivity.this, "本段视频已加锁", Toast.LENGTH_SHORT).show();
		}
	};
	
	// Starts the timer from 00:00 each time a recording status arrives. It also sets isShowTime to
	// 0, so getDVRState(1) does not restart the timer again.
	Runnable runnableRecording = new Runnable() {
		@Override
		public void run() {
			isShowTime = 0;
			btncarmera.setBackgroundResource(R.drawable.rec_stop);
			recordTipContentLayout.setVisibility(View.VISIBLE);
			chronometer_time.setBase(SystemClock.elapsedRealtime());
			chronometer_time.start();
			recordState = 1;
		}
	};

	// Returns the button, the tip and the timer to idle and clears the lock icon, the same as a
	// successful stopRec does.
	Runnable runnableStopped = new Runnable() {
		@Override
		public void run() {
			btncarmera.setBackgroundResource(R.drawable.rec_start);
			chronometer_time.stop();
			recordTipContentLayout.setVisibility(View.INVISIBLE);
			chronometer_time.setBase(SystemClock.elapsedRealtime());
			isShowTime = 1;
			recordState = 0;
			if (lock.getVisibility() == View.VISIBLE)
				lock.setVisibility(View.INVISIBLE);
		}
	};

	// A share request captures and shares the current frame through ShareImage; the completion
	// action causes no change.
	private class shareBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(shareAction)) {
				ShareImage(CarmeraActivity.this);
			}
		}
	}

	// Switches the DVR to video mode, then starts recording and reopens the stream.
	// changeModeToVideo sends the same command but only updates carmeraMode.
	private void changeModeToRecording() {
		HttpUtils.getAsyncHttpClient().get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3001&par=1", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// carmeraMode is updated only after the recorder confirms the switch. Recording is
				// then requested and the stream is reloaded.
				carmeraMode = 1;
				startRec();
				load();
				isSuspended = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});

	}

	/**
	 * 切换到视频模式
	 */
	private void changeModeToVideo() {
		HttpUtils.getAsyncHttpClient().get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3001&par=1", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only carmeraMode changes here; the labels and the stream stay as they are. A
				// running idle thread sees mode 1 on its next tick and ends.
				carmeraMode = 1;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	// When the activity is resumed and miao is set, the timer starts from zero. When miao is null,
	// the elapsed time is fetched from the DVR. The button and recordState switch to recording only
	// after the DVR answers.
	private void startRec() {
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=1";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The timer branch runs only for HTTP 200, but the labels, isShowTime, recordState
				// and the stop icon below are set for any success reply.
				if (statusCode == 200) {
					if (isResume) {
						recordTipContentLayout.setVisibility(View.VISIBLE);
						// miao is set only by getDVRState with type 1. While it is null, the timer
						// is seeded from the recorder's elapsed seconds through getSeconds.
						if (miao != null) {
							chronometer_time.setBase(SystemClock.elapsedRealtime());
							chronometer_time.start();
						} else {
							getSeconds(chronometer_time);
						}
					} else {
						recordTipContentLayout.setVisibility(View.VISIBLE);
						chronometer_time.setBase(SystemClock.elapsedRealtime()); // 计时器清零
						chronometer_time.start();
					}
				}
				((TextView) carmeraView.findViewById(R.id.txtcarmeramode)).setTextColor(Color.parseColor("#fc3635"));
				((TextView) carmeraView.findViewById(R.id.btnrightLabel)).setTextColor(Color.WHITE);
				isShowTime = 0;
				recordState = 1;
				btncarmera.setBackgroundResource(R.drawable.rec_stop);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed start leaves the screen idle but still marks video as the active mode.
				recordState = 0;
				btncarmera.setBackgroundResource(R.drawable.rec_start);
				((TextView) carmeraView.findViewById(R.id.txtcarmeramode)).setTextColor(Color.parseColor("#fc3635"));
				((TextView) carmeraView.findViewById(R.id.btnrightLabel)).setTextColor(Color.WHITE);

			}
		});
	}

	// Value text stored by getDVRState(1). Any non-null value makes startRec count from zero
	// instead of asking the recorder.
	private String miao;

	// Asks cmd 2016 for the recording's elapsed seconds and moves the chronometer base back so the
	// display continues from there. Example: Value "75" sets the base 75000 ms before now, so the
	// timer shows 01:15 and keeps counting. Nothing changes unless Status is "0".
	protected void getSeconds(Chronometer chronometer) {
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2016";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					Element status = DVRHttp.PraseXML(responseBody, "Status");
					if (status != null) {
						String aString = status.getText();
						if ("0".equals(aString.trim())) {
							String second = DVRHttp.PraseXML(responseBody, "Value").getText();
							chronometer_time.setBase(SystemClock.elapsedRealtime()
									- Integer.parseInt(second) * 1000);
							// 开始计时
							chronometer_time.start();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}


	/**
	 * 查询DVR录像状态并刷新录像按钮和计时器
	 * 
	 * @param type
	 */
	private void getDVRState(final int type) {

		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2016";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					// Value "0" means the recorder is idle; any other value is treated as
					// recording.
					Element value = DVRHttp.PraseXML(responseBody, "Value");
					Element status= DVRHttp.PraseXML(responseBody, "Status");
				if (status!= null) {
					String aString = status.getText();
					if ("0".equals(aString.trim())) {
				    

				    // With type 1 the reply counts as a sign of life for the heart check, and
				    // Value is kept in miao.
				    if (type == 1) {
				    	heart = 1;
				    	miao = DVRHttp.PraseXML(responseBody, "Value").getText();
				    }
				    if ("0".equals(value.getText().trim())) {
					btncarmera.setBackgroundResource(R.drawable.rec_start);
					if (type == 1) {
						chronometer_time.stop();
						recordTipContentLayout.setVisibility(View.INVISIBLE);
						chronometer_time.setBase(SystemClock.elapsedRealtime());
						isShowTime = 1;
						recordState = 0;
						if (lock.getVisibility() == View.VISIBLE)
							lock.setVisibility(View.INVISIBLE);
					}
				    } else {
					btncarmera.setBackgroundResource(R.drawable.rec_stop);
					// type 0 comes from the segment rollover, so a recorder that is still
					// recording means a new segment, and the timer restarts at zero.
					if (type == 0) {
						chronometer_time.stop();
						recordTipContentLayout.setVisibility(View.VISIBLE);
						chronometer_time.setBase(SystemClock.elapsedRealtime());// 计时器清零
						chronometer_time.start();
					} else if (type == 1) {
						// type 1 starts the timer only when isShowTime is 1, so a timer that is
						// already running is left alone.
						if (isShowTime == 1) {
							isShowTime = 0;
							recordTipContentLayout.setVisibility(View.VISIBLE);
							chronometer_time.setBase(SystemClock.elapsedRealtime());
							chronometer_time.start();
							recordState = 1;
						}
					}
				    }
					}
				}
				
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});

	}

	// Back-key presses go to this helper, and its result is returned from onKeyDown.
	DoubleClickExitHelper doubleClick = new DoubleClickExitHelper(this);

	// 判断按下后退键后的动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下后退键
			return doubleClick.onKeyDown(keyCode, event,
					getApplicationContext());
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// The home key is answered by opening the launcher and returning false.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// True while a ChangeMode request is pending; it is cleared by that request's reply handler or
	// by the cancel button of the private Show dialog.
	private boolean isChangeMode = false;
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;
	// Set to 1 by onResume and by getDVRState(1), so the next heart tick knows a sign of life
	// arrived.
	private int heart = 1;// 心跳
	private TextView tv_data_time;
	// 1 when no recording timer is shown and 0 while one runs; getDVRState(1) reads it so it does
	// not restart a running timer.
	private int isShowTime = 1;
	// 1 while the Wi-Fi warning dialog is open. It blocks a second dialog and the heart check, and
	// only the dialog's OK button sets it back to 0.
	private int isShowDialog = 0;

	private void showWarmDialog() {
		// The flag is set before the dialog appears, so repeated disconnect broadcasts show a
		// single warning.
		isShowDialog = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this)
				.inflate(R.layout.dialog_warm, null);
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

	/**
	 * type:值 1（设置） 2（文件管理）
	 * 
	 * @des 显示录像提示性对话框
	 * */
	private void showHintStopRecDialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_hint_stop_rec, null);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		Button btn_quxiao = (Button) view.findViewById(R.id.btn_quxiao);
		TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
		if (type == 1) {
			tv_hint.setText(getResources().getString(
					R.string.record_will_be_paused_setting));
		} else {
			tv_hint.setText(getResources().getString(
					R.string.record_will_be_paused));
		}

		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 确定
				dialog.dismiss();
				// In photo mode nothing is recording, so the target opens at once. In video mode
				// openCarmeraSetting or fileManager stops recording first and opens the target
				// only after the recorder reports Status "0".
				if (type == 1) {
					MyDialog2.Show(getResources().getString(
							R.string.opening_setting), CarmeraActivity.this,
							true);
					if (carmeraMode == 0) {
						MyDialog2.Hide();
						Intent intent = new Intent();
						intent.setClass(CarmeraActivity.this,
								SettingMoreActivity.class);
						startActivity(intent);
						isResume = false;
					} else {
						openCarmeraSetting();
					}
				} else if (type == 2) {
					MyDialog2.Show(getResources().getString(
							R.string.opening_dvr_file_manage),
							CarmeraActivity.this, true);
					if (carmeraMode == 0) {
						MyDialog2.Hide();
						Intent intent = new Intent();
						intent.setClass(CarmeraActivity.this,
								CarmeraPhotoManagerActivity.class);
						startActivity(intent);
						isResume = false;
					} else {
						fileManager();
					}
				}
			}
		});

		btn_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 取消
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Reposts itself every 1000 ms until onDestroy removes it. Only what 0 updates the label.
	Handler mTimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy-MM-dd  HH:mm:ss");
				tv_data_time.setText(dateFormatter.format(Calendar.getInstance()
						.getTime()));
				sendEmptyMessageDelayed(0, 1000);
			}
		};
	};

	private void stopRecForPhotoMode() {
		// Recording has to stop before the switch: ChangeMode(0) is called only after the stop
		// command succeeds, with recordState set to 0 first. A failed stop closes the dialog
		// opened in onClick and reports that photo mode could not be set.
		String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2001&par=0";
		HttpUtils.getAsyncHttpClient().get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				recordState = 0;
				ChangeMode(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyDialog2.Hide();
				Toast.makeText(CarmeraActivity.this, R.string.shift_to_take_photo_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	Runnable updateThread = new Runnable() {   
		  @Override   
		  public void run() {   
			  handler_time.postDelayed(updateThread, 1000);   
		  }    
		};
		Handler handler_time = new Handler();    
		
		// Only Wi-Fi network-state changes act. When the carried state is not CONNECTED and no
		// warning is showing, the warning dialog opens, the record tip and start icon show the
		// idle state, and dvr_close is broadcast. Wi-Fi on/off broadcasts and connectivity
		// broadcasts cause no change.
		public class NetworkConnectChangedReceiver extends BroadcastReceiver {

		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		       boolean isConnected = false;
		        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {// 当前使用无线网络
		            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
		            switch (wifiState) {
		            case WifiManager.WIFI_STATE_ENABLED:
		                break;
		            case WifiManager.WIFI_STATE_DISABLED:
		                break;
		            }
		        }
		        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){  
		             Parcelable parcelableExtra = intent  
		                         .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);  
		             if (null != parcelableExtra)  {
		            	 
		                 NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;  
		                 NetworkInfo.State state = networkInfo.getState(); 
		                 isConnected = state == NetworkInfo.State.CONNECTED;//判断网络是否已经连接  
		                 if(!isConnected)
		                 {
		                	 if(isShowDialog == 0){
		                		 showWarmDialog();
		                		 recordTipContentLayout.setVisibility(View.INVISIBLE);
		                		 btncarmera.setBackgroundResource(R.drawable.rec_start);
		                		 Intent mIntent = new Intent("dvr_close");
		                		 sendBroadcast(mIntent);
		                	 }
		                	
		                 }
		             }  
		         }
		    }
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			I18nUtil.reloadLanguageAction(this);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.carmera_bottom_tool).setVisibility(View.GONE);
			    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        Display display = manager.getDefaultDisplay();
		        int width = display.getWidth() - 300;
		        Util.showPrintMsg("width="+width);
		        if (params != null) {
		            			params.height = width * 3 / 4;
					            params.width = width;
					            mPreview.setLayoutParams(params);
					        }
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.carmera_bottom_tool).setVisibility(View.VISIBLE);
				if (params != null) {
			            params.height = mVideoHeight;
				        params.width = mVideoWidth;
			            mPreview.setLayoutParams(params);
			        }
			}
		}
		
		// The visible live view: DataLoadingTask gives it its stream, and onPause stops it.
		private MjpegView mPlayer;
		
		// Opens the MJPEG stream off the main thread and hands it to mPlayer on the main thread. A
		// 401 reply, a protocol or I/O error, or a timeout gives null, and the view is then left
		// without a source until the next load.
		public class DataLoadingTask extends AsyncTask<String, Void, MjpegInputStream> {

			protected void onPreExecute() {
				// Runs on the main thread before the connection is made, so a reload first stops
				// the stream that is playing.
				if (mPlayer.isStreaming()) {
					mPlayer.stopPlayback();
				}
			}

			protected MjpegInputStream doInBackground(String... url) {
				MjpegInputStream retStream = null;
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpParams connParams = httpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(connParams, CONNECT_TIMEOUT);
					HttpConnectionParams.setSoTimeout(connParams, CONNECT_TIMEOUT);
					HttpGet request = new HttpGet(URI.create(url[0]));
					HttpResponse response = httpClient.execute(request);
					// Status Code
					if (response.getStatusLine().getStatusCode() == 401)
						return retStream;
					retStream = new MjpegInputStream(response.getEntity().getContent());
				} catch (ClientProtocolException e) {
					// Error connecting to camera
					e.printStackTrace();
				} catch (IOException e) {
					// Error connecting to camera
					e.printStackTrace();
				}
				return retStream;
			}

			@Override
			protected void onPostExecute(MjpegInputStream result) {
				if (result != null) {
					result.setSkip(1);
					mPlayer.setSource(result);
				}
			}
		}
		
		// 10000 ms, used as both the connection timeout and the socket read timeout for the stream
		// request.
		private static final int CONNECT_TIMEOUT = 10000;
}
