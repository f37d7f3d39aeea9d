/*
 * Plain Serializable value holder. Name, path and size are fixed by the constructors, and
 * timestamp is set separately through setTimestamp and stays 0 until then.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * One file of the camera or of the phone: name, local path ("" for camera files), size text such as
 * "1.50 MB", and the time taken from the name. toString is the name, as callers test
 * list.toString().contains(name).
 */
public class VideoPhotoModel implements Serializable {
	private String name;
	private String path;
	private String size;
	private long timestamp;

	/**
	 * Leaves every field null or 0.
	 */
	public VideoPhotoModel() {
	}

	public VideoPhotoModel(String name, String path, String size) {
		this.name = name;
		this.path = path;
		this.size = size;
	}

	public VideoPhotoModel(String name, String path, String size, Long sizeValue) {
		this(name, path, size);
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getSize() {
		return size;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Returns null when name is null, so string concatenation and list.toString() show "null"
		// for that item.
		return name;
	}
}
