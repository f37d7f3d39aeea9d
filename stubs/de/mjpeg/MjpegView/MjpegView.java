package de.mjpeg.MjpegView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Stand-in for MjpegView (MJPEG viewer library, not served): setSource starts a thread that reads
 * the stream frame by frame, keeps the last frame and draws it on the surface (once the surface
 * exists) fitted into the view. The picture's size is the one set by setResolution, else the frame's own.
 */
public class MjpegView extends SurfaceView {
	private volatile Player player;
	private volatile Bitmap bitmap;
	private volatile int frameCount;
	private volatile String fps = "";
	private volatile int width, height;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSource(MjpegInputStream source) {
		stopPlayback();
		player = new Player(source);
		player.start();
	}

	/** Stops drawing; the reading thread ends after the frame it is waiting for. */
	public void stopPlayback() {
		if (player != null) {
			player.running = false;
			player = null;
		}
	}

	public boolean isStreaming() {
		Player p = player;
		return p != null && p.running;
	}

	/** The app asks only for mode 4 (fit the picture) without the fps text, which is how frames are drawn. */
	public void setDisplayMode(int mode) {
	}

	public void showFps(boolean show) {
	}

	public void setResolution(int w, int h) {
		width = w;
		height = h;
	}

	/** Frames decoded in the last whole second, e.g. "12 fps"; the same object until it is measured again. */
	public String getFps() {
		return fps;
	}

	/** The last frame decoded, null before the first. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** Frames decoded since the view was made. */
	public int getFrameCount() {
		return frameCount;
	}

	private Rect destRect(int bw, int bh, int w, int h) {
		float s = Math.min((float) w / bw, (float) h / bh);
		bw = (int) (bw * s);
		bh = (int) (bh * s);
		int x = (w - bw) / 2, y = (h - bh) / 2;
		return new Rect(x, y, x + bw, y + bh);
	}

	private void draw(Bitmap frame) {
		SurfaceHolder holder = getHolder();
		Canvas c = holder.lockCanvas();
		if (c == null) {
			return;
		}
		try {
			c.drawColor(Color.BLACK);
			c.drawBitmap(frame, null, destRect(width > 0 ? width : frame.getWidth(),
					height > 0 ? height : frame.getHeight(), c.getWidth(), c.getHeight()), null);
		} finally {
			holder.unlockCanvasAndPost(c);
		}
	}

	// One per source. The HTTP stream is not closed here: closing it would read it to its end.
	private class Player extends Thread {
		private final MjpegInputStream in;
		volatile boolean running = true;

		Player(MjpegInputStream in) {
			super("MjpegView");
			this.in = in;
		}

		@Override
		public void run() {
			long start = System.nanoTime();
			int frames = 0;
			try {
				Bitmap frame;
				while (running && (frame = in.readMjpegFrame()) != null && running) {
					bitmap = frame;
					frameCount++;
					frames++;
					long now = System.nanoTime();
					if (now - start >= 1000000000L) {
						fps = frames * 1000000000L / (now - start) + " fps";
						start = now;
						frames = 0;
					}
					draw(frame);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			running = false;
		}
	}
}
