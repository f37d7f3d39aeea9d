/*
 * Plays one dashcam video through Vitamio's VideoView, chosen by the intent extras "type" and
 * "name": type 0 streams from the device's MOVIE folder over HTTP, type 3 from its RO subfolder,
 * and type 1 from local storage. onCreate wires up the player listeners and calls initVideo after
 * a one-second delay. onPrepared then shows the seek bar, starts playback and launches an
 * UpdateBar thread. That thread posts a VideoCurrentTimeInfo event every second, and
 * onEventMainThread moves the seek bar and the elapsed-time label on the UI thread. The status
 * field (PLAY or PAUSE) is shared by the play button and the buffering handler, so a user pause
 * survives buffering.
 */
package com.wellarel.carmera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.entity.VideoCurrentTimeInfo;
import com.wellarel.onekeyshare.dazhishare;
import com.wellarel.view.BaseActivity;
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.utils.StringUtils;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

@SuppressLint({ "DefaultLocale", "ShowToast", "HandlerLeak" })
public class CarmerMoiveViewActivity extends BaseActivity {

	private static final String TAG = CarmerMoiveViewActivity.class
			.getCanonicalName();

	String dataString = "";
	String cid = "";
	String tid = "";
	// Both base URLs are built once, when the activity object is created, from the value of
	// VLCApplication.LastConnectIP at that moment; a later change to that IP does not reach them.
	String serverpath ="http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/";
	String url = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/";
	// Written only by setProgress, holding the player's duration in milliseconds.
	private long mDuration;
	/** 传过来的数据的视频的类型0表示网络视频 1表示本地视频 3 表示紧急视频 */
	int type =0;
	String filename = "";
	private CarmerMoiveViewActivity mContext;
	private ProgressBar pb;
	private TextView downloadRateView, loadRateView;
	LinearLayout reconnectdeviceLayout;
	TextView supportTextView;
	LinearLayout videoloadLayout;
	MediaController mMediaController;
	private CenterLayout mediaplaycontent;
	VideoView mVideoView;
	private LinearLayout seekbar_layout;
	private SeekBar seekbar;
	private TextView start_time;
	private TextView end_time;
	LinearLayout commetLayout;
	String share_imagepath;

	private int duration = 0;
	
	private ImageView playBtn;//开始 播放 和暂停 按钮 
	
	private Thread mThread;
	private static final int SHOW_PROGRESS = 3;

	/** 播放 */
	public static final int PLAY = 1;
	/** 暂停 */
	public static final int PAUSE = 2;
	// Toggled only by playBtn; the onInfo buffering branches read it so that playback is not
	// restarted after buffering while the user has paused.
	private int status = PLAY;
	
	
	// Size of the video view, captured one second after preparation; onConfigurationChanged
	// restores it in portrait, and both values stay 0 until that capture runs.
	private int height,width;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化 Vitamio
		Vitamio.isInitialized(CarmerMoiveViewActivity.this);
		EventBus.getDefault().register(this);
		this.mContext = this;
		Intent intent = getIntent();
		type = intent.getIntExtra("type", type);
		filename = intent.getStringExtra("name");
		Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		Title.setText(filename);
		View view = View.inflate(CarmerMoiveViewActivity.this,
				R.layout.view_carmerafileview, null);
		BaseContent.addView(view);

		this.pb = (ProgressBar) this.findViewById(R.id.probar);
		this.mediaplaycontent = (CenterLayout) this
				.findViewById(R.id.mediaplaycontent);
		this.downloadRateView = (TextView) this.findViewById(R.id.download_rate);
		this.loadRateView = (TextView) this.findViewById(R.id.load_rate);

		this.mVideoView = (VideoView) this.findViewById(R.id.mediaplaybuffer);
		this.mVideoView.setBufferSize(1650065408);
		this.mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
		this.loadRateView.setVisibility(View.VISIBLE);
		seekbar_layout = (LinearLayout) findViewById(R.id.seekbar_layout);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		playBtn = (ImageView) findViewById(R.id.playBtn);
		
		//开始隐藏 进度条
		seekbar_layout.setVisibility(View.GONE);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());
		// Reaching the end of the video closes the screen instead of rewinding.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mContext.finish();
			}
		});

		reconnectdeviceLayout = (LinearLayout) this
				.findViewById(R.id.reconnectdevice);
		// This layout is shown by the error listener; tapping it swaps back to the loading view
		// and reloads the same path through initVideo.
		reconnectdeviceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				videoloadLayout.setVisibility(View.VISIBLE);
				reconnectdeviceLayout.setVisibility(View.GONE);
				initVideo();
			}
		});
		videoloadLayout = (LinearLayout) findViewById(R.id.video_loading);
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				videoloadLayout.setVisibility(View.GONE);
				reconnectdeviceLayout.setVisibility(View.VISIBLE);
				return false;
			}
		});
		mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
				switch (arg1) {
				// Handled only while the player reports that it is playing; if the user has
				// paused, playback is held paused while the spinner and rate labels are shown.
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					if (mVideoView.isPlaying()) {
						if(status!=PLAY){
							mVideoView.pause();
						}
						pb.setVisibility(View.VISIBLE);
						downloadRateView.setText("");
						loadRateView.setText("");
						downloadRateView.setVisibility(View.VISIBLE);
						loadRateView.setVisibility(View.VISIBLE);
					}
					break;
				// Playback resumes after buffering unless the user paused, then the spinner and
				// both rate labels are hidden.
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					if(status!=PAUSE){
						mVideoView.start();
					}
					pb.setVisibility(View.GONE);
					downloadRateView.setVisibility(View.GONE);
					loadRateView.setVisibility(View.GONE);
					break;
				case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
					pb.setVisibility(View.INVISIBLE);
					break;
				}
				return true;
			}
		});
		mVideoView
				.setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(
							io.vov.vitamio.MediaPlayer mediaPlayer) {
						mediaPlayer.setPlaybackSpeed(1.0f);
						start_time.setText("00:00");
						mediaPlayer.getDuration();
						end_time.setText(toTime(mediaPlayer.getDuration()));
						seekbar_layout.setVisibility(View.VISIBLE);
						// The duration and the seek bar both work in milliseconds, so bar progress
						// can be passed straight to seekTo and formatted with toTime.
						seekbar.setMax((int) mediaPlayer.getDuration());
						mVideoView.start();
						// Measures the view one second after playback starts and then sets the
						// requested orientation to unspecified, so rotation is allowed from then
						// on.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								height = mVideoView.getHeight();
								width = mVideoView.getWidth();
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							}
						}, 1000);
						
						pb.setVisibility(View.GONE);
						downloadRateView.setVisibility(View.GONE);
						loadRateView.setVisibility(View.GONE);
						playBtn.setVisibility(View.VISIBLE);
						
						// The thread loops while isUpdate is true; onDestroy clears that flag.
						mThread = new Thread(new UpdateBar());
						mThread.start();
					}
				});

		findViewById(R.id.photoshare).setOnClickListener(this);
		
		// 判断当前播放状态 点击切换播放 暂停按钮
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In PLAY the video pauses and the play icon is shown; in PAUSE isUpdate is set
				// back on, playback restarts and the pause icon is shown.
				if (status ==PLAY){
					System.out.println("\ufffd\ufffd\u0363\ufffd\ufffd\ufffd\ufffd");
					mVideoView.pause();
					status =PAUSE;
					playBtn.setImageResource(R.drawable.ic_video_play);
				}else if(status ==PAUSE){
					status =PLAY;
					isUpdate=true;
					mVideoView.start();
					System.out.println("\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd");
					playBtn.setImageResource(R.drawable.ic_video_pause);
				}
			}
		});
		// initVideo runs one second after onCreate, posted to a Handler created on the main
		// thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				initVideo();
			}
		}, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly; super.onKeyDown is not called for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Picks the path from type and filename; for example, type 0 with name "A.MP4" plays
	// serverpath + "A.MP4". Any type other than 0, 1 or 3 sets no path, and exceptions are printed
	// and swallowed.
	private  void initVideo(){
		try {
            // Makes the player container visible before the path is set.
            this.findViewById(R.id.mediaplaycontent).setVisibility(View.VISIBLE);
            if (type ==0) {
            	Uri uri = Uri.parse(serverpath+filename);
            	
            	mVideoView.setVideoPath(uri.toString());
			}else if(type ==1){
				mVideoView.setVideoPath(AppConfig.appCarmeraVideoPath+filename);
			}else if(type ==3){
				Uri uri = Uri.parse(url+filename);
            	
            	mVideoView.setVideoPath(uri.toString());
			}
            mVideoView.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// This local variable hides the cid field; only the view id is switched on.
		int cid = v.getId();
		switch (cid) {
		// Opens the share sheet and passes AppConfig.appImagePath followed by share_imagepath for
		// both image arguments.
		case R.id.photoshare:
			dazhishare dazhishare = new dazhishare();
			dazhishare
					.showShare(
							CarmerMoiveViewActivity.this,
							false,
							"",
							"http://www.share.example",
							"text",
							AppConfig.appImagePath + share_imagepath,
							"http://www.share.example",
							(AppConfig.appImagePath + share_imagepath));
			break;

		default:
			// Any other id is handled by BaseActivity's onClick.
			super.onClick(v);
			break;
		}
	}
	 // Reads the current position and duration, moves the seek bar, updates both time labels with
	 // StringUtils.generateTime, stores the duration in mDuration and returns the position in
	 // milliseconds; mHandler calls it on SHOW_PROGRESS.
	 private long setProgress() {
	        long position = mVideoView.getCurrentPosition();
	        long duration = mVideoView.getDuration();
	        if (seekbar != null) {
	            seekbar.setProgress((int) position);
	        }
	       mVideoView.seekTo(position);
	        mDuration = duration;
	        if (end_time != null) {
	        	if(StringUtils.generateTime(mDuration).endsWith("00:00")){
	        		end_time.setVisibility(View.INVISIBLE);
	        	}else{
	        		end_time.setVisibility(View.VISIBLE);
	        		end_time.setText(StringUtils.generateTime(mDuration));
	        	}
	        }
	        if (start_time != null)
	        	start_time.setText(StringUtils.generateTime(position));
	        return position;
	    }
	
	// Formats milliseconds as mm:ss and drops whole hours: 3725000 ms is 3725 s, or 62 min and 5
	// s, and 62 % 60 gives "02:05". Partial seconds are truncated.
	public static String toTime(long time) {
		
		long seconds_ = time / 1000; // 秒数;
		long min_ = seconds_ / 60; // 所占分
		long sec_ = seconds_ % 60; // 余秒
		min_ = min_ % 60;
		StringBuilder sb = new StringBuilder();
		return sb.append(String.format("%02d", min_)).append(":").append(String.format("%02d", sec_)).toString();
	}
	
	// Each pass sleeps one second and then posts a VideoCurrentTimeInfo event; isUpdate is checked
	// only between passes, so one more event may be posted after onDestroy clears the flag.
	class UpdateBar implements Runnable {//更新进度条的线程
		@Override
		public void run() {
			while (isUpdate) {
				try {
					Thread.sleep(1000);//每隔1秒发送更新数据的消息
					System.out.println("1\ufffd\ubc21\ufffd\ufffd\ufffd\ufffd");
					EventBus.getDefault().post(new VideoCurrentTimeInfo());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// EventBus calls this on the main thread, so views can be touched here; the position is read
	// in milliseconds to match the seek bar's range.
	public void onEventMainThread(VideoCurrentTimeInfo videoCurrentTime) {
		int mPlayPostion = (int) mVideoView.getCurrentPosition();
		seekbar.setProgress(mPlayPostion);
		start_time.setText(toTime(mPlayPostion));
	}
	// Cleared by onDestroy to end the UpdateBar loop, and set again when the user resumes
	// playback.
	private boolean isUpdate = true;
	
	@Override
	protected void onDestroy() {
		// The loop is stopped and EventBus unregistered before super.onDestroy, so no further
		// events reach this activity.
		isUpdate= false;
		if(mHandler != null) {
			mHandler.removeMessages(SHOW_PROGRESS);
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	private class OnSeekBarChangeListenerImp implements
			SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// Only user drags seek; the once-a-second setProgress calls from onEventMainThread
			// arrive with fromUser false, so they do not trigger a seek.
			if (fromUser) {
				start_time.setText(StringUtils.generateTime(progress));
				System.out.println("progress:" + progress);
				mVideoView.seekTo(progress);
			}
		}
	}

	// Handles SHOW_PROGRESS by refreshing the bar and labels through setProgress; onDestroy
	// removes any pending message of that kind.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_PROGRESS:
					Log.i(TAG, "SHOW_PROGRESS");
					setProgress();
					msg = obtainMessage(SHOW_PROGRESS);
					
					break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 获取Configuration
		Configuration conf = this.getResources().getConfiguration();
		// 获取当前屏幕方向
		int ori = conf.orientation;
		// Landscape hides the bottom toolbar, the action menu and the play button, makes the
		// container fill its parent, and sizes the video to the display minus 100 px wide and 200
		// px high; for example, 1920x1080 becomes 1820x880.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			this.findViewById(R.id.photoviewbottomtool).setVisibility(
					View.GONE);
			ActionMenu.setVisibility(View.GONE);
			playBtn.setVisibility(View.GONE);
			WindowManager wm = (WindowManager) getSystemService(CarmerMoiveViewActivity.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int dwidth = display.getWidth() - 100;
			int dhight = display.getHeight() - 200;
			android.view.ViewGroup.LayoutParams params = mediaplaycontent
					.getLayoutParams();
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
			android.view.ViewGroup.LayoutParams paramsvideo = mVideoView
					.getLayoutParams();
			paramsvideo.height = dhight;
			paramsvideo.width = dwidth;
			mediaplaycontent.setLayoutParams(params);
			mVideoView.setLayoutParams(paramsvideo);

		} else {
			// 竖屏
			android.view.ViewGroup.LayoutParams params = mediaplaycontent
					.getLayoutParams();
			// Portrait restores the container and the video to the size captured after
			// preparation, then shows the controls again.
			params.height = this.height;
			params.width = this.width;
			android.view.ViewGroup.LayoutParams paramsvideo = mVideoView
					.getLayoutParams();
			paramsvideo.height = this.height;
			paramsvideo.width = this.width;
			mediaplaycontent.setLayoutParams(params);
			mVideoView.setLayoutParams(paramsvideo);
			ActionMenu.setVisibility(View.VISIBLE);
			this.findViewById(R.id.photoviewbottomtool).setVisibility(
					View.VISIBLE);
			playBtn.setVisibility(View.VISIBLE);
		}

	}
}
