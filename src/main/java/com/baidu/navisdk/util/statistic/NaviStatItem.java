/*
 * Collects statistics for one navigation session in a single shared instance and reports them as
 * one event. startStat records baselines for memory, the app's network bytes and battery level,
 * and registers a battery receiver that tracks charging and the latest level. During navigation
 * callers fill the public fields and setters and call onGpsLocated. onEvent then unregisters the
 * receiver, turns every measure into name/value pairs sent as event 50003, and calls init so the
 * next session starts from defaults. Calling onEvent without a prior startStat leaves the memory,
 * traffic and starting battery baselines at zero.
 */
package com.baidu.navisdk.util.statistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.baidu.navisdk.BNaviModuleManager;
import com.baidu.navisdk.comapi.statistics.BNStatisticsManager;
import com.baidu.navisdk.util.common.LogUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NaviStatItem {
	
	static final String TAG = NaviStatItem.class.getSimpleName();
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one set of counters.
	 */
	private static NaviStatItem mInstance = null;
	
	public int mStartNaviFrom = 1; //启动导航的入口
	public long mNaviRoutePlanTime; //路线规划时间
	public long mNaviRoutePlanDist; //规划路线的总距离
	public boolean mIsGPSLocated = false; //GPS是否定位
	public long mTotalDistance = 0; //总里程数
	public int mLostGPSCount = 0; //失去GPS信号的次数
	public int mYawingCount = 0; //偏航次数
	/**
	 * Stays -1 until onGpsLocated runs, so a session that never located reports loc_time as -1.
	 */
	public long mLocatingTime = -1; //GPS定位等待时间-s
	public long mDistToDest = 0; //导航结束时距离目的地距离
	public boolean mHasRouteOfflineData = false; //是否使用过路线规划的离线数据
	public int mLevel;
	
	public long mNaviIntentTime,mNaviCostTime; //意图进入导航的时间和定位耗时
	public long mNaviIntentTime2,mNaviCostTime2; //意图进入导航的时间和定位耗时
	public long mNaviIntentTime3,mNaviCostTime3; //意图进入导航的时间和定位耗时
	
	private int mMemBeforeNavi = 0; //进入导航前内存
	private long mDataTraffic = 0; //进入导航前流量
	
	private float mBatteryBeforeNavi = 0;
	float mBatteryAfterNavi = 0;
	boolean mHasCharge = false;
	
	private ArrayList<NameValuePair> mStatPairList = new ArrayList<NameValuePair>();
	private Bundle mDataCheckBundle = new Bundle();
	
	private BroadcastReceiver mBatteryReceiver = null;
	private Intent mBatteryInfo = null;
	
	/**
	 * 使用getInstance()时已同步
	 */
	public static synchronized NaviStatItem getInstance() {
		if (null == mInstance) {
			mInstance = new NaviStatItem();
		}
		return mInstance;
	}

	/**
	 * Builds the report in a fixed order and resets all state at the end. Values measured at this
	 * moment (duration, current memory, traffic delta) are computed here rather than stored during
	 * navigation.
	 */
	public void onEvent() {
		endStat();
		mStatPairList.add(new BasicNameValuePair("start_route", Integer.toString(mStartNaviFrom)));
		
		mDataCheckBundle.putInt("start_route", mStartNaviFrom);
		
		mStatPairList.add(new BasicNameValuePair("rou_dis", Long.toString(mNaviRoutePlanDist)));
		mDataCheckBundle.putLong("rou_dis", mNaviRoutePlanDist);
		
		mStatPairList.add(new BasicNameValuePair("rou_time", Long.toString(mNaviRoutePlanTime)));
		mDataCheckBundle.putLong("rou_time", mNaviRoutePlanTime);
		
		// Whole seconds since navigation start; integer division makes anything under one second
		// 0, which later skips the bph figure.
		Long duration = (SystemClock.elapsedRealtime() - MTJStatisticsUtil.mNaviStartTime)/1000;
		mStatPairList.add(new BasicNameValuePair("real_time", duration.toString()));
		mDataCheckBundle.putLong("real_time", duration);
		
		mStatPairList.add(new BasicNameValuePair("real_dis", Long.toString(mTotalDistance)));
		mDataCheckBundle.putLong("real_dis", mTotalDistance);

		LogUtil.e( TAG ,"NaviStatItem onevent beforeNavi = " + mBatteryBeforeNavi + " afterNavi = " + mBatteryAfterNavi + " duration = " + duration + " mHasCharge = " + mHasCharge);
		
		// Battery drain per hour is reported only when no charging broadcast was seen and the
		// level did not rise. Example: 80 before, 76 after, duration 1800 gives 4 / 1800 * 3600 =
		// 8.0.
		if( !mHasCharge )
		{
			float consumePercent = mBatteryBeforeNavi - mBatteryAfterNavi;
			if( duration > 0 && consumePercent >= 0 )
			{
				float bph = consumePercent / duration * 3600;
				mStatPairList.add(new BasicNameValuePair("bph", String.valueOf(bph) ));
				mDataCheckBundle.putDouble("bph", bph);
			}
		}
		
		mStatPairList.add(new BasicNameValuePair("loc_time", Long.toString(mLocatingTime)));
		mDataCheckBundle.putLong("loc_time", mLocatingTime);
		
		mStatPairList.add(new BasicNameValuePair("lost_times", Integer.toString(mLostGPSCount)));
		mDataCheckBundle.putInt("lost_times", mLostGPSCount);
		
		mStatPairList.add(new BasicNameValuePair("out_times", Integer.toString(mYawingCount)));
		mDataCheckBundle.putInt("out_times", mYawingCount);
		
		mStatPairList.add(new BasicNameValuePair("ps0", Integer.toString(mMemBeforeNavi)));
		mDataCheckBundle.putInt("ps0", mMemBeforeNavi);
		
		int tmpmem = MemStat.getInstance().getProfileVal();
		mStatPairList.add(new BasicNameValuePair("pss", Integer.toString(tmpmem)));
		mDataCheckBundle.putInt("pss", tmpmem);
		
		// The long difference is divided by 1024 before widening to float, so partial kilobytes
		// are dropped: 5000 bytes gives 4.0.
		float data = (getMobileTrafficBytes() - mDataTraffic) / 1024;
		mStatPairList.add(new BasicNameValuePair("df", Float.toString( data )));
		mDataCheckBundle.putDouble("df", data);
		
		mStatPairList.add(new BasicNameValuePair("level", String.valueOf(mLevel)));
		
		// The CPU profile is closed here so the value read for jph covers the session up to this
		// call.
		CpuStat.getInstance().endProfile();
		mStatPairList.add(new BasicNameValuePair("jph", Long.toString( CpuStat.getInstance().getProfileVal() )) );
		mDataCheckBundle.putLong("jph", CpuStat.getInstance().getProfileVal() );
		
		mStatPairList.add(new BasicNameValuePair("hasData", mHasRouteOfflineData ? "1" : "0"));
		mDataCheckBundle.putInt("hasData", mHasRouteOfflineData ? 1 : 0 );
		
		mStatPairList.add(new BasicNameValuePair("dest_dis", Long.toString(mDistToDest)));
		mDataCheckBundle.putLong("dest_dis", mDistToDest );
		
		// Each cost time is sent only if its intent time was set and GPS located at least one
		// second after it; otherwise the division in onGpsLocated leaves 0 and the pair is
		// omitted.
		if( mNaviIntentTime != 0 && mNaviCostTime !=0 )
		{
			mStatPairList.add(new BasicNameValuePair("navi_costtime", Long.toString(mNaviCostTime)));
			mDataCheckBundle.putLong("navi_costtime", mNaviCostTime );
		}
		
		if( mNaviIntentTime2 != 0 && mNaviCostTime2 !=0 )
		{
			mStatPairList.add(new BasicNameValuePair("navi_costtime2", Long.toString(mNaviCostTime2)));
			mDataCheckBundle.putLong("navi_costtime2", mNaviCostTime2 );
		}
		
		if( mNaviIntentTime3 != 0 && mNaviCostTime3 !=0 )
		{
			mStatPairList.add(new BasicNameValuePair("navi_ct", Long.toString(mNaviCostTime3)));
			mDataCheckBundle.putLong("navi_ct", mNaviCostTime3 );
		}
		
			int eventId = 50003;
			/**
			 * 使用onEventWithParam 方法统计
			 */
			BNStatisticsManager.getInstance().onEventWithParam(eventId, null, mStatPairList);
			// init replaces the pair list with a new one instead of clearing it, so the list just
			// handed to the statistics manager keeps its contents.
			init();
	}
	
	public void startStat() {
		
		// Baselines that onEvent later subtracts from or reports next to its end-of-session
		// readings.
		mMemBeforeNavi = MemStat.getInstance().getProfileVal();
		mDataTraffic = getMobileTrafficBytes();
		
		if( mBatteryReceiver == null )
		{
			// The receiver marks mHasCharge on any charging broadcast and overwrites
			// mBatteryAfterNavi on every broadcast, so the after value is the last level seen
			// before endStat unregisters it. A missing level or scale extra falls back to 0 or
			// 100.
			mBatteryReceiver = new BroadcastReceiver( ) {
	        	@Override  
	        	public void onReceive(Context context, Intent intent) {
	        		if (intent != null) {
	        			int status = intent.getIntExtra("status",
	        					BatteryManager.BATTERY_STATUS_UNKNOWN);

	        			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
	        				if(!mHasCharge)
	        					mHasCharge = true;
	        				
	        				LogUtil.e( TAG ,"startStat battery has charge  :" + mHasCharge);
	        			}
	        			
	        				mBatteryAfterNavi = getBatteryPercent( intent.getIntExtra("level", 0), intent.getIntExtra("scale", 100) );
	        			
	        		}
	        	}  	
	        };
		}
		
		// Registration only happens with a module context; without one mBatteryBeforeNavi stays 0
		// and no after level is received.
		if( mBatteryReceiver == null || BNaviModuleManager.getContext() == null )
			;
		else
		{
			// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
			// intent, which supplies the starting level immediately.
			mBatteryInfo  = BNaviModuleManager.getContext().getApplicationContext().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mBatteryBeforeNavi = getBatteryPercent(mBatteryInfo.getIntExtra("level", 0), mBatteryInfo.getIntExtra("scale", 100));
		}
		
		LogUtil.e( TAG , "startStat battery before :" + mBatteryBeforeNavi  );
	}
	
	/**
	 * Stops battery tracking before the report is built; unregistering a receiver that was never
	 * registered throws IllegalArgumentException, which is caught so onEvent can continue.
	 */
	private void endStat()
	{
		LogUtil.e( TAG ,"endtStat battery after :" + mBatteryAfterNavi  );
		
		if( mBatteryReceiver == null || BNaviModuleManager.getContext() == null )
			;
		else
		{
			try {
			BNaviModuleManager.getContext().getApplicationContext().unregisterReceiver(mBatteryReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The percent is computed in int arithmetic and then widened, so fractions are truncated:
	 * level 1 of scale 3 gives 33. A zero scale is treated as full, returning 100.
	 */
	final float getBatteryPercent(int level,int scale)
	{
		if( scale != 0 )
			return  (level*100)/scale;
		else
			return 100;
	}	

	/**
	 * Also drops the receiver reference, so the next startStat creates and registers a fresh
	 * receiver.
	 */
	public void init() {
		mStartNaviFrom = 1;
		mNaviRoutePlanTime = 0;
		mNaviRoutePlanDist = 0;
		mDataTraffic = 0;
		mIsGPSLocated = false;
		mTotalDistance = 0;
		mLostGPSCount = 0;
		mYawingCount = 0;
		mLocatingTime = -1;
		mDistToDest = 0;
		mHasRouteOfflineData = false;
		mNaviIntentTime = 0;
		mNaviCostTime = 0;
		mNaviIntentTime2 = 0;
		mNaviCostTime2 = 0;
		mNaviIntentTime3 = 0;
		mNaviCostTime3 = 0;
		mBatteryBeforeNavi = 0;
		mBatteryAfterNavi = 0;
		mBatteryInfo = null;
		mBatteryReceiver = null;
		mHasCharge = false;
		mMemBeforeNavi = 0;
		mLevel = 0;
		mStatPairList = new ArrayList<NameValuePair>();
		mDataCheckBundle.clear();
	}
	
	public void setStartNaviFrom(int from) {
		mStartNaviFrom = from;
	}
	
	public void setRoutePlanTimeAndDist(long time, long dist) {
		mNaviRoutePlanTime = time;
		mNaviRoutePlanDist = dist;
	}
	
	public void setNaviIntentTime(long intent)
	{	
		mNaviIntentTime = intent;
	}

	public void setNaviIntentTime2(long intent)
	{	
		mNaviIntentTime2 = intent;
	}
	
	public void setNaviIntentTime3(long time)
	{	
		mNaviIntentTime3 = time;
	}
	
	/**
	 * Only the first fix of a session counts; later calls change nothing until init clears
	 * mIsGPSLocated. All times are whole seconds from the respective start mark to now.
	 */
	public void onGpsLocated() {
		if (!mIsGPSLocated) {
			mIsGPSLocated = true;

			mNaviCostTime = (SystemClock.elapsedRealtime() - mNaviIntentTime)/1000;
			mLocatingTime = (SystemClock.elapsedRealtime() - MTJStatisticsUtil.mNaviStartTime)/1000;
			
			mNaviCostTime2 = (SystemClock.elapsedRealtime() - mNaviIntentTime2)/1000;
			mNaviCostTime3 = (SystemClock.elapsedRealtime() - mNaviIntentTime3)/1000;
		}
	}
	
	/**
	 * Bytes received plus sent by this app's UID; TrafficStats returns a negative value when
	 * unsupported, which is clamped to 0 so the sum and later deltas stay non-negative.
	 */
	private long getMobileTrafficBytes() {
		int curAppUid = android.os.Process.myUid();
		long rx = TrafficStats.getUidRxBytes(curAppUid);
		long tx = TrafficStats.getUidTxBytes(curAppUid);
        if (rx<0) {
            rx=0;
        }
        if (tx<0) {
            tx=0;
        }
		return (rx + tx);
	}
}
