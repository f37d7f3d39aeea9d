// Stand-in for the Baidu navigation SDK (not the real SDK): the app's memory use, as the
// process's proportional set size in KB.
package com.baidu.navisdk.util.statistic;

import android.os.Debug;

public class MemStat {
	private static final MemStat instance = new MemStat();

	public static MemStat getInstance() {
		return instance;
	}

	public int getProfileVal() {
		return (int) Debug.getPss();
	}
}
