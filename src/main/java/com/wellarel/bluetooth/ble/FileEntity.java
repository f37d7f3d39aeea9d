/*
 * Holds one recorded file's URL, time text and size text, and derives numbers from them. setSize
 * parses a float number of megabytes, and setTime parses a timestamp in milliseconds.
 */
package com.wellarel.bluetooth.ble;

import com.tordevia.vlc.VLCApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件实体类
 * */
public class FileEntity implements Serializable {
	private String filePath;
	private String time;
	private String size;
	private long timestamp;
	private float sizeF;
	public float getSizeF() {
		return sizeF;
	}
	public void setSizeF(float sizeF) {
		this.sizeF = sizeF;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		// "> 12.5 MB" becomes "12.5" and then 12.5f; text that is not numeric throws before size
		// is stored.
		float sizeF = Float.parseFloat(size.replace("> ","").replace(" MB", ""));
		setSizeF(sizeF);
		this.size = size;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		// The stored value is a full URL built from DVR_IP, not the path as passed.
		this.filePath = "http://"+VLCApplication.DVR_IP+filePath;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		long timestamp = dataToTime(time, "yyyy/MM/dd HH:mm:ss");
		setTimestamp(timestamp);
		this.time = time;
	}
	
	/**
	 * Parses with the pattern in the device's default time zone and returns 0 when parsing fails.
	 */
	private long dataToTime(String time,String dateFormat) {
        SimpleDateFormat sdr = new SimpleDateFormat(dateFormat,
                Locale.CHINA);
        Date date;
        long l = 0;
		try {
			date = sdr.parse(time);
			l = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return l;
    }
	
}
