package de.mjpeg.MjpegView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for MjpegView's stream reader (MJPEG viewer library, not served): reads a
 * multipart/x-mixed-replace stream of JPEG parts one frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
	private static final Pattern LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	private int skip = 1;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/** Decode every skip-th frame (1 = every frame). */
	public void setSkip(int skip) {
		this.skip = Math.max(1, skip);
	}

	/** The next frame that decodes (every skip-th part); null at the end of the stream. */
	Bitmap readMjpegFrame() throws IOException {
		for (int i = 1;; i++) {
			byte[] jpeg = readJpeg();
			if (jpeg == null) {
				return null;
			}
			Bitmap frame = i % skip == 0 ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
			if (frame != null) {
				return frame;
			}
		}
	}

	// Reads the part header up to the JPEG start (FF D8). Its Content-Length gives the JPEG's size;
	// without one, the JPEG runs to its end marker (FF D9).
	private byte[] readJpeg() throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int prev = -1, b;
		while ((b = read()) != -1 && !(prev == 0xFF && b == 0xD8)) {
			head.write(b);
			prev = b;
		}
		if (b == -1) {
			return null;
		}
		Matcher m = LENGTH.matcher(head.toString("ISO-8859-1"));
		if (m.find()) {
			byte[] data = new byte[Integer.parseInt(m.group(1))];
			data[0] = (byte) 0xFF;
			data[1] = (byte) 0xD8;
			readFully(data, 2, data.length - 2);
			return data;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		prev = -1;
		while ((b = read()) != -1) {
			jpeg.write(b);
			if (prev == 0xFF && b == 0xD9) {
				return jpeg.toByteArray();
			}
			prev = b;
		}
		return null;
	}
}
