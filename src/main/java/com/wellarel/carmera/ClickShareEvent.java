/*
 * Immutable record: every field is set once in the constructor and only read afterwards, so one
 * event describes one tap. whichDvr and shareType are kept as given without range checks, and size
 * is the text shown in the row, not a number.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * A share button of a file row was tapped. whichDvr is the list (0 camera video, 1 camera photo,
 * 2 local video, 3 local photo); shareType 0 is WeChat, 1 the community.
 */
public class ClickShareEvent implements Serializable {
	private int whichDvr;
	private int shareType;
	private String fileName;
	private String path;
	private String size;

	public ClickShareEvent(int whichDvr, int shareType, String fileName, String path, String size) {
		this.whichDvr = whichDvr;
		this.shareType = shareType;
		this.fileName = fileName;
		this.path = path;
		this.size = size;
	}

	public int getWhichDvr() {
		return whichDvr;
	}

	public int getShareType() {
		return shareType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public String getSize() {
		return size;
	}
}
