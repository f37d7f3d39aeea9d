/*
 * Mutable holder for a file's name and path, both stored as ints and read and set through plain
 * accessors.
 */
package com.wellarel.entity;

public class FileInfo {
	int _name;
	int _path;

	public FileInfo() {
	}
	
	public int getName() {
		return _name;
	}
	public void setName(int name) {
		this._name = name;
	}
	public int getPath() {
		return _path;
	}
	public void setPath(int path) {
		this._path = path;
	}
}
