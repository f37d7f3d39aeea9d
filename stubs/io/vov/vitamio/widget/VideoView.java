package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's VideoView (video player SDK, not served): a SurfaceView that plays a path
 * or URL through the stand-in MediaPlayer (android.media). Opening reports buffering start, and
 * prepared is followed by buffering end, as a streaming player does; start() before prepared
 * starts playback once prepared; errors, including a source that can't be opened, go to the
 * error listener.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private MediaPlayer player;
	private SurfaceHolder surface;
	private boolean prepared, startWhenPrepared;
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private MediaPlayer.OnInfoListener onInfo;
	private MediaPlayer.OnBufferingUpdateListener onBuffering;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoURI(Uri uri) {
		setVideoPath(uri.toString());
	}

	public void setVideoPath(String path) {
		if (player != null) {
			player.release();
		}
		prepared = startWhenPrepared = false;
		final MediaPlayer mp = player = new MediaPlayer(getContext());
		mp.setOnPreparedListener(p -> {
			prepared = true;
			onPrepared.onPrepared(p);
			if (startWhenPrepared) p.start();
			onInfo.onInfo(p, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		});
		mp.setOnCompletionListener(p -> onCompletion.onCompletion(p));
		mp.setOnErrorListener((p, what, extra) -> onError.onError(p, what, extra));
		mp.setOnInfoListener((p, what, extra) -> onInfo.onInfo(p, what, extra));
		mp.setOnBufferingUpdateListener((p, percent) -> {
			if (onBuffering != null) onBuffering.onBufferingUpdate(p, percent);
		});
		try {
			mp.setDataSource(path);
			if (surface != null) mp.setDisplay(surface);
			onInfo.onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			mp.prepareAsync();
		} catch (Exception e) {
			onError.onError(mp, 1, 0);
		}
	}

	public void start() {
		if (prepared) {
			player.start();
		} else {
			startWhenPrepared = true;
		}
	}

	public void pause() {
		startWhenPrepared = false;
		if (isPlaying()) player.pause();
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public long getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public long getDuration() {
		// Before prepared this gives 0 here, where Vitamio's VideoView gives -1.
		return prepared ? player.getDuration() : 0;
	}

	public void seekTo(long msec) {
		// A seek made before prepared is dropped here, while Vitamio's VideoView keeps it and
		// seeks once prepared.
		if (prepared) player.seekTo(msec);
	}

	/** android.media sizes its buffer and picks the quality itself: these change nothing. */
	public void setBufferSize(int bytes) {}
	public void setVideoQuality(int quality) {}
	public void setMediaController(MediaController controller) {}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { onPrepared = l; }
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { onCompletion = l; }
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) { onError = l; }
	public void setOnInfoListener(MediaPlayer.OnInfoListener l) { onInfo = l; }
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) { onBuffering = l; }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (player != null) player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
		if (player != null) {
			player.release();
			player = null;
			prepared = false;
		}
	}
}
