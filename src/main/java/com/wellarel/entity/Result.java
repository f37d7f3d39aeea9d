/*
 * Base result carrying a command code and its status as ints; CaptureResult extends it with
 * capture details.
 */
package com.wellarel.entity;

public class Result {
	int _command;
	int _status;
	
	public int get_command() {
		return _command;
	}
	public void set_command(int _command) {
		this._command = _command;
	}
	public int get_status() {
		return _status;
	}
	public void set_status(int _status) {
		this._status = _status;
	}
}
