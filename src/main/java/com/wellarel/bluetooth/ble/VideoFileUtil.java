/*
 * Compares with Long.compare, which cannot overflow the way subtracting longs can. Files with
 * equal times keep their order because Collections.sort is stable.
 */
package com.wellarel.bluetooth.ble;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Orders the DVR's movie files. */
public class VideoFileUtil {

	/** Sorts in place by time, oldest first, so the newest file is the last. */
	public void sortList(List<FileEntity> list) {
		Collections.sort(list, new Comparator<FileEntity>() {
			@Override
			public int compare(FileEntity a, FileEntity b) {
				return Long.compare(a.getTimestamp(), b.getTimestamp());
			}
		});
	}
}
