// Stand-in for the Baidu navigation SDK (not the real SDK): when navigation started
// (SystemClock.elapsedRealtime() ms). Navigation never starts under the refused licence, so it
// stays 0 unless a run sets it.
package com.baidu.navisdk.util.statistic;

public class MTJStatisticsUtil {
	public static long mNaviStartTime;
}
