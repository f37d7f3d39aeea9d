/*
 * Immutable: type and position are set once by the constructor and only read afterwards.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * The camera answered one delete: type 0 video, 1 photo; position is the row in the edit list.
 */
public class DeleteFileEvent implements Serializable {
	private int type;
	private int position;

	public DeleteFileEvent(int type, int position, boolean success) {
		this.type = type;
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}
}
