// Stand-in for the Baidu navigation SDK (not the real SDK): the CPU time the process has used,
// in ms, read when a profile ends.
package com.baidu.navisdk.util.statistic;

import android.os.Process;

public class CpuStat {
	private static final CpuStat instance = new CpuStat();
	private long value;

	public static CpuStat getInstance() {
		return instance;
	}

	public void endProfile() {
		value = Process.getElapsedCpuTime();
	}

	public long getProfileVal() {
		return value;
	}
}
