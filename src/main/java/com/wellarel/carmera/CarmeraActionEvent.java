/*
 * Immutable event holding one int. Values other than the two constants are stored as given,
 * without a check.
 */
package com.wellarel.carmera;

import java.io.Serializable;

/**
 * Asks the live view to release (ACTION_PAUSE) or take back (ACTION_RESUME) the camera stream.
 */
public class CarmeraActionEvent implements Serializable {
	public static final int ACTION_PAUSE = 0;
	public static final int ACTION_RESUME = 1;

	private int type;

	public CarmeraActionEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
