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
 * multipart/x-mixed-replace stream of JPEG parts, each with a Content-Length, one frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
	private static final Pattern LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/** The app asks only for every frame (1), which is how frames are read. */
	public void setSkip(int skip) {
	}

	/** The next frame that decodes; null at the end of the stream. */
	Bitmap readMjpegFrame() throws IOException {
		byte[] jpeg;
		while ((jpeg = readJpeg()) != null) {
			Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			if (frame != null) {
				return frame;
			}
		}
		return null;
	}

	// Reads the part header up to the JPEG start (FF D8); its Content-Length gives the JPEG's size.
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
		m.find();
		byte[] data = new byte[Integer.parseInt(m.group(1))];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xD8;
		readFully(data, 2, data.length - 2);
		return data;
	}
}
