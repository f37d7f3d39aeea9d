package io.vov.vitamio.utils;

import java.util.Locale;

/** Stand-in for Vitamio's StringUtils (video player SDK, not served). */
public class StringUtils {
	/** A time in ms as "mm:ss", or "hh:mm:ss" from one hour. */
	public static String generateTime(long ms) {
		long s = ms / 1000;
		long h = s / 3600;
		return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, s / 60 % 60, s % 60)
				: String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}
}
