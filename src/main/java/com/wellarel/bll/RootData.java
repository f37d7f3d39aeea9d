/*
 * Only message is mapped, and getMessage returns null when the reply lacks it.
 */
package com.wellarel.bll;

/**
 * Gson root of the community album reply; callers check "error" before reading it.
 */
public class RootData {
	private Message message;

	public Message getMessage() {
		return message;
	}
}
