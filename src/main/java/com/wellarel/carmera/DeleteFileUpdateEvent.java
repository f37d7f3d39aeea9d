/*
 * Built empty and filled through setType; type is 0 until setType is called.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * Files of one list were deleted; type is the list to reload (0..3, the album tabs).
 */
public class DeleteFileUpdateEvent implements Serializable {
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
