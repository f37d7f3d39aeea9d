/*
 * Plays the camera's live video stream full screen and lets the user send two settings commands to
 * the camera. Playback follows the SurfaceView's lifecycle. surfaceCreated shows a progress dialog
 * and starts an asynchronous Vitamio prepare, onPrepared starts playback and hides the dialog, and
 * surfaceDestroyed releases the player. Taps on the mode and record-voice buttons change a local
 * value and send it through DVRHttp. The success callback, matched by request code, then updates
 * the voice icon or shows a toast.
 */
package com.wellarel.carmera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.utils.Util;
import com.tordevia.vlc.VLCApplication;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

// 全屏视频播放
public class FullScreenActivity extends Activity implements View.OnClickListener,
		SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, DVRHttp.DvrConnectCallback {

	private SurfaceView mPreview;
	private SurfaceHolder holder;

	private ProgressDialog dialog;

	private MediaPlayer mMediaPlayer;
	/**
	 * Built once when the activity is created, so it uses the camera address held in LastConnectIP
	 * at that moment.
	 */
	private String path = "http://" + VLCApplication.LastConnectIP + ":8192/?customer=1&cmd=3028&par=3";
	/**
	 * Current value in the cycle advanced by modeChange. It starts at 4, so the first tap sends 0.
	 */
	private int mode = 4;
	/**
	 * Request codes passed to DVRHttp and handed back to success, so each reply is matched to its
	 * command.
	 */
	private final int MODE_CHANGE = 1;
	private final int VOICE_CHANGE = 2;

	/**
	 * Holds 1 or 0 and is flipped by recordVoiceChange before the request is sent; success reads
	 * it to pick the icon.
	 */
	private int isRecordVoice = 1;
	private ImageView audioImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Vitamio.isInitialized(getApplicationContext());
		VLCApplication.addActivity(this);
		setContentView(R.layout.activity_full_screen);

		((TextView) findViewById(R.id.maintitle)).setText("");
		findViewById(R.id.ImageView04).setOnClickListener(this);
		((ImageView) findViewById(R.id.right_img))
				.setBackgroundResource(R.drawable.carmera);
		findViewById(R.id.exit_full_img).setOnClickListener(this);

		mPreview = (SurfaceView) findViewById(R.id.videoplaybuffer);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		
		dialog = new ProgressDialog(this); // 加载进度框
		dialog.setMessage("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView04:
			finish();
			break;
		case R.id.right_layout:
			modeChange();
			break;
		case R.id.exit_full_img:
			finish();
			break;
		case R.id.record_voice_img:
			recordVoiceChange();
			break;
		default:
			break;
		}
	}

	private void recordVoiceChange() {
		// The flag is flipped first so the request carries the new value. It stays flipped even if
		// the camera replies with a non-zero status.
		if (isRecordVoice == 1) {
			isRecordVoice = 0;
		} else {
			isRecordVoice = 1;
		}
		DVRHttp.connect(this,
				"http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=2007&par=" + isRecordVoice,
				VOICE_CHANGE, this);
	}

	private void modeChange() {
		// Cycles 4 -> 0 -> 2 -> 3 -> 4 and skips 1; any value outside the cycle is sent unchanged.
		switch (mode) {
		case 0:
			mode = 2;
			break;
		case 2:
			mode = 3;
			break;
		case 3:
			mode = 4;
			break;
		case 4:
			mode = 0;
			break;
		default:
			break;
		}
		DVRHttp.connect(this,
				"http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3028&par=" + mode,
				MODE_CHANGE, this);

	}

	/** 释放 MediaPlayer */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}

	/** 播放 Video */
	private void playVideo() {
		// The release leaves the field null, so the branch below builds a new player on every
		// call.
		if (mMediaPlayer != null) {
			// 已有播放器时先释放
			releaseMediaPlayer();
		}
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer(this);
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.setDisplay(holder);

				// Returns at once; playback begins later in onPrepared, which also hides the
				// progress dialog.
				mMediaPlayer.prepareAsync();
				// 设置各种监听器
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnErrorListener(this);
				// Makes the hardware volume keys adjust the music stream while this screen is in
				// front.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
			} else {
				// 已有播放器时直接开始播放
				startVideoPlayback();
			}

		} catch (Exception e) {
			Log.e("1203", "error: " + e.getMessage(), e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Util.showPrintMsg("surfaceCreated");
		dialog.show();
		playVideo();
		// These listeners are attached only once the surface exists, which also means audioImg is
		// set before any voice reply reaches success.
		findViewById(R.id.right_layout).setOnClickListener(this);
		audioImg = (ImageView) findViewById(R.id.record_voice_img);
		audioImg.setOnClickListener(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the player whenever the surface goes away and nulls the field, so playVideo
		// starts from scratch next time.
		releaseMediaPlayer();
	}

	/**
	 * After playback ends, stops and resets the player and sets the stream address again; a
	 * failure while setting it is ignored.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// 在播放完毕被回调
		mMediaPlayer.stop();
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(path);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startVideoPlayback();
		dialog.dismiss();
	}

	/** 开始播放 video */
	private void startVideoPlayback() {
		Util.showPrintMsg("startVideoPlayback");
		mMediaPlayer.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Util.showPrintMsg("what=" + what);
		Util.showPrintMsg("extra=" + extra);
		dialog.dismiss();
		return false;
	}

	@Override
	public void success(int requestCode, String Status) {
		switch (requestCode) {
		case MODE_CHANGE:
			// Only a status of exactly "0" counts as success, and Status must not be null.
			if (!Status.equals("0")) {
				Util.showShortToast(this, "");
			}
			break;
		case VOICE_CHANGE:
			if (Status.equals("0")) {
				// isRecordVoice already holds the new value here: 0 shows iconfont_luyin_r and 1
				// shows iconfont_luyin.
				if (isRecordVoice == 0) {
					audioImg.setImageResource(R.drawable.iconfont_luyin_r);
				} else {
					audioImg.setImageResource(R.drawable.iconfont_luyin);
				}
			} else {
				Util.showShortToast(this,
						"");
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void fileDeal(int requestCode, String resStr) {

	}

	@Override
	public void parserError(int requestCode, Exception e) {

	}

	@Override
	public void endDocument(int requestCode) {

	}

	@Override
	public void fail(int requestCode, int statusCode, Throwable error,
			String errorResponse) {
		Util.showShortToast(this,
				"");

	}

}
