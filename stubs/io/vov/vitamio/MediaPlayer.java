package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for Vitamio's MediaPlayer (video player SDK, not served): plays through
 * android.media.MediaPlayer, which keeps position and duration and reports prepared, completion,
 * info, buffering and errors to these listeners.
 */
public class MediaPlayer {
	public static final int VIDEOQUALITY_LOW = -16;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private String path;

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) throws IOException {
		this.path = path;
		player.setDataSource(path);
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void setOnPreparedListener(final OnPreparedListener l) {
		player.setOnPreparedListener(p -> l.onPrepared(this));
	}

	public void setOnCompletionListener(final OnCompletionListener l) {
		player.setOnCompletionListener(p -> l.onCompletion(this));
	}

	public void setOnErrorListener(final OnErrorListener l) {
		player.setOnErrorListener((p, what, extra) -> l.onError(this, what, extra));
	}

	public void setOnInfoListener(final OnInfoListener l) {
		// android.media sends no download-rate reports, and its own info code 901 means a subtitle
		// it can't show.
		player.setOnInfoListener((p, what, extra) -> l.onInfo(this, what, extra));
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
		player.setOnBufferingUpdateListener((p, percent) -> l.onBufferingUpdate(this, percent));
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public void seekTo(long msec) {
		player.seekTo((int) msec);
	}

	public void setPlaybackSpeed(float speed) {
		player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}

	/** The frame at the current position, read from the same source; null if it can't be decoded. */
	public Bitmap getCurrentFrame() {
		// The source is opened a second time (a second connection for a URL). getFrameAtTime with
		// no option gives the nearest sync frame, so the picture can differ from the frame on
		// screen, which is what Vitamio captures.
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http")) {
				r.setDataSource(path, new HashMap<String, String>());
			} else {
				r.setDataSource(path);
			}
			return r.getFrameAtTime(getCurrentPosition() * 1000L);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				r.release();
			} catch (IOException e) {
			}
		}
	}
}
