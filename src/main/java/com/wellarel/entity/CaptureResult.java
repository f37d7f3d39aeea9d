/*
 * Extends the command and status result with the captured file's info and an int count,
 * _freepicnum, through plain accessors.
 */
package com.wellarel.entity;

public class CaptureResult extends Result {
	FileInfo _finfo;
	int _freepicnum;

	public FileInfo get_finfo() {
		return _finfo;
	}

	public void set_finfo(FileInfo _finfo) {
		this._finfo = _finfo;
	}

	public int get_freepicnum() {
		return _freepicnum;
	}

	public void set_freepicnum(int _freepicnum) {
		this._freepicnum = _freepicnum;
	}

}
