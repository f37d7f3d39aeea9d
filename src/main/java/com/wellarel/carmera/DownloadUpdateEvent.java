/*
 * Immutable: the list type is fixed by the constructor and only read afterwards.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * A download finished; type is the local list to reload (2 videos, 3 photos).
 */
public class DownloadUpdateEvent implements Serializable {
	private int type;

	public DownloadUpdateEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
