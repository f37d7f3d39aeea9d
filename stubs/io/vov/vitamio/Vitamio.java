package io.vov.vitamio;

import android.content.Context;

/** Stand-in for Vitamio (video player SDK, not served): playback goes through android.media, which needs no native libraries. */
public class Vitamio {
	public static boolean isInitialized(Context context) {
		// This is always true here, while Vitamio gives false until its native libraries are set
		// up.
		return true;
	}
}
