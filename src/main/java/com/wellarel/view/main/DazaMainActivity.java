/*
 * Runs the main screen: four fragments in a pager that a four-button bottom bar moves, with the
 * selected page's icon and label shown in red. onCreate registers home and airplane-mode
 * receivers, starts AutoCloseService, sets up AppConfig storage paths, binds TrajectoryService
 * when it is not running and sets instance last; onDestroy unbinds, unregisters and clears it.
 * onActivityResult receives the results of pickers CommunityFragment starts through this activity,
 * sending videos to PostVideoActivity, images to cropping and request 1003 to PostActivity. The
 * receivers and onResume turn the Wi-Fi hotspot back on with the saved ssid when APUtil reports
 * state 11.
 */
package com.wellarel.view.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.bll.func;
import com.wellarel.bluetooth.ble.BLEtoothActivity;
import com.wellarel.bluetooth.ble.OperateService;
import com.wellarel.core.AppConfig;
import com.wellarel.core.DoubleClickExitHelper;
import com.wellarel.lbs.TrajectoryService;
import com.wellarel.utils.I18nUtil;
import com.wellarel.utils.MScrollViewPager;
import com.wellarel.utils.SystemTools;
import com.wellarel.utils.Util;
import com.wellarel.view.PostActivity;
import com.wellarel.view.PostVideoActivity;
import com.wellarel.wifi.APUtil;
import com.wellarel.wifi.AutoCloseService;
import com.tordevia.vlc.VLCApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DazaMainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Created once with the activity; the pager adapter hands out these same instances, and
	 * onActivityResult calls mainFragment directly.
	 */
	private MainFragment mainFragment = new MainFragment();
	private CommunityFragment communityFragment = new CommunityFragment();
	private MessageFragment messageFragment = new MessageFragment();
	private MyFragment myFragment = new MyFragment();
	/**
	 * Static handle to the live activity: set last in onCreate and reset to null in onDestroy, so
	 * readers must expect null outside that span.
	 */
	public static DazaMainActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I18nUtil.reloadLanguageAction(this);
		VLCApplication.addActivity(this);
		setContentView(R.layout.activity_main);
		
		homeReceiver = new HomeReceiver();
	    IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    // Registered here and unregistered in onDestroy; the filter covers only
	    // ACTION_CLOSE_SYSTEM_DIALOGS.
	    registerReceiver(homeReceiver, homeFilter);
		
	    Intent autoCloseIntent = new Intent(this, AutoCloseService.class);	    
	    startService(autoCloseIntent);
	    
	    airplaneModeReceiver = new AirplaneModeBroadcastReceiver();
	    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	    registerReceiver(airplaneModeReceiver, intentFilter);

		mViewPager = (MScrollViewPager) findViewById(R.id.view_pager);
		// With four pages, a limit of 4 keeps every page within range of the current one, so the
		// adapter never detaches a fragment and no page's onCreateView reruns on a swipe, which in
		// CommunityFragment would reset its tabs.
		mViewPager.setOffscreenPageLimit(4);
		
		// initBtnClick must run first because it assigns the icon and text fields that switchPage
		// writes to, and switchPage is called from the pager listener set in initViewPager.
		initBtnClick();
		initViewPager();
		
		setAppConfig();
		startTrajectoryService();
		
		instance = this;
	}
	
	DoubleClickExitHelper doubleClick = new DoubleClickExitHelper(this);
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is handed to DoubleClickExitHelper together with the application context, and
            // its result decides whether the key is consumed.
            return doubleClick.onKeyDown(keyCode, event,getApplicationContext());
        }
        else if (keyCode == KeyEvent.KEYCODE_HOME)
        {
        	Util.showPrintMsg("KEYCODE_BACK");
            // Home sends the user to the launcher through a CATEGORY_HOME intent and reports the
            // key as not handled.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(intent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void finish() {
    	// These steps run only on an explicit finish(); a destroy the system starts on its own
    	// skips them, unlike onDestroy's cleanup.
    	VLCApplication.removeActivity(this);
		
		Util.showPrintMsg("stop_service");
		// The service is looked up by its class name as a string, so moving or renaming
		// OperateService means changing this text too.
		if (Util.isServiceWork(this,"com.wellarel.bluetooth.ble.OperateService")) {
			Intent intent = new Intent(this, OperateService.class);
			stopService(intent);
		}
		
		super.finish();
	}
	
	private void startTrajectoryService() {
        Util.showPrintMsg("startTrajectoryService");
        // Binds only when no running TrajectoryService is found; BIND_AUTO_CREATE creates the
        // service for this binding if needed.
        if (!Util.isServiceWork(this,"com.wellarel.lbs.TrajectoryService")) {
            Intent intent = new Intent(this,TrajectoryService.class);            
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Only logs connect and disconnect; no binder is kept, so the binding only keeps the service
     * created and is never used to call it.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Util.showPrintMsg("onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Util.showPrintMsg("onServiceConnected");
        }
    };

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (conn != null) {
    		unbindService(conn);
    	}
    	
    	if(homeReceiver !=null || airplaneModeReceiver !=null){
			unregisterReceiver(homeReceiver);
			unregisterReceiver(airplaneModeReceiver);
		}
    	instance = null;
    	// Also drops the static device reference held by BLEtoothActivity when this screen is
    	// destroyed.
    	BLEtoothActivity.mDevice = null;
    }
    
	private void setAppConfig() {
		// All folder paths derive from the external storage root; if that root is
		// /storage/emulated/0, appImagePath becomes /storage/emulated/0/dazhichelian/image/ and
		// appCarmeraVideoPath /storage/emulated/0/dazhichelian/carmera/video/.
		AppConfig.appDefaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dazhichelian";
		AppConfig.appImagePath = AppConfig.appDefaultPath + "/image/";
		AppConfig.appCachePath = AppConfig.appDefaultPath + "/cache/";
		
		AppConfig.appCarmeraImagePath =  AppConfig.appDefaultPath + "/carmera/image/";
		AppConfig.appCarmeraVideoPath =  AppConfig.appDefaultPath + "/carmera/video/";
		
		// Each folder is checked and made on its own; mkdirs also creates missing parents such as
		// dazhichelian itself.
		File imageDir = new File(AppConfig.appImagePath);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		File cacheDir = new File(AppConfig.appCachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		File carmeraImageDir = new File(AppConfig.appCarmeraImagePath);
		if (!carmeraImageDir.exists()) {
			carmeraImageDir.mkdirs();
		}
		
		File carmeraVideoDir = new File(AppConfig.appCarmeraVideoPath);
		if (!carmeraVideoDir.exists()) {
			carmeraVideoDir.mkdirs();
		}
		
		try {
			// Decodes the default2 drawable and saves it as default.png through func; any
			// exception is logged and setup goes on.
			Bitmap b = BitmapFactory.decodeResource(getResources(),R.drawable.default2);
			func f = new func();
			f.saveBitmap("default.png", b);
		} catch(Exception e)
		{
			Log.d("wellarel.main.",e.getMessage());
		}
		// Reassigned only after the folders and default.png are done, so the derived paths above
		// keep the external root while appDefaultPath from here on is the internal files
		// directory.
		AppConfig.appDefaultPath = getApplicationContext().getFilesDir().getAbsolutePath();  
	}
	

	private MScrollViewPager mViewPager;

	private ImageView homeImg;
	private TextView homeText;
	private ImageView communityImg;
	private TextView communityText;
	private ImageView messageImg;
	private TextView messageText;
	private ImageView myImg;
	private TextView myText;

	/**
	 * Hex colours parsed by Color.parseColor in switchPage: red marks the selected tab, grey the
	 * rest.
	 */
	private String redColor = "#d33d3c";
	private String greyColor = "#848484";

	/**
	 * List order fixes the page index: 0 main, 1 community, 2 message, 3 my, matching switchPage
	 * and onClick.
	 */
	private void initViewPager() {
		final List<Fragment> mFragments = new ArrayList<Fragment>();
		mFragments.add(mainFragment);
		mFragments.add(communityFragment);
		mFragments.add(messageFragment);
		mFragments.add(myFragment);

		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {

				return mFragments.get(position);
			}
		};

		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				switchPage(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Resets all four tabs to grey, then paints only the chosen one red; for example position 2
	 * leaves only the message icon and label red, and a position outside 0 to 3 leaves all grey.
	 */
	private void switchPage(int position) {
		homeImg.setImageResource(R.drawable.home_gray);
		homeText.setTextColor(Color.parseColor(greyColor));
		communityImg.setImageResource(R.drawable.sqa);
		communityText.setTextColor(Color.parseColor(greyColor));
		messageImg.setImageResource(R.drawable.messagegray);
		messageText.setTextColor(Color.parseColor(greyColor));
		myImg.setImageResource(R.drawable.mea);
		myText.setTextColor(Color.parseColor(greyColor));

		switch (position) {
		case 0:

			homeImg.setImageResource(R.drawable.home5);
			homeText.setTextColor(Color.parseColor(redColor));
			break;
		case 1:
			communityImg.setImageResource(R.drawable.sqb);
			communityText.setTextColor(Color.parseColor(redColor));
			break;
		case 2:
			messageImg.setImageResource(R.drawable.messagered);
			messageText.setTextColor(Color.parseColor(redColor));
			break;
		case 3:
			myImg.setImageResource(R.drawable.me);
			myText.setTextColor(Color.parseColor(redColor));
			break;
		}
	}

	void initBtnClick() {
		LinearLayout btnHome = (LinearLayout) findViewById(R.id.btnhome);
		btnHome.setOnClickListener(this);

		LinearLayout settingLayout = (LinearLayout) findViewById(R.id.btnme);
		settingLayout.setOnClickListener(this);

		LinearLayout communityLayout = (LinearLayout) findViewById(R.id.btncommunity);
		communityLayout.setOnClickListener(this);

		LinearLayout messageLayout = (LinearLayout) findViewById(R.id.btnmsg);
		messageLayout.setOnClickListener(this);

		homeImg = (ImageView) findViewById(R.id.ImageView06);
		communityImg = (ImageView) findViewById(R.id.ImageView03);
		messageImg = (ImageView) findViewById(R.id.ImageView02);
		myImg = (ImageView) findViewById(R.id.ImageView04);

		homeText = (TextView) findViewById(R.id.TextView03);
		communityText = (TextView) findViewById(R.id.TextView02);
		messageText = (TextView) findViewById(R.id.TextView01);
		myText = (TextView) findViewById(R.id.textView2);
	}

	@Override
	public void onClick(View v) {

		// Each button only moves the pager; the bar colours change through onPageSelected, not
		// here.
		switch (v.getId()) {
		case R.id.btnhome:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.btncommunity:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.btnmsg:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.btnme:
			mViewPager.setCurrentItem(3);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; a null data Intent or Uri ends the method early, which also
		// skips the super call at the end.
		switch (requestCode) {
		case CommunityFragment.REC_VIDEO: // 录制的视频
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// Reads the DATA column, the file path of the recorded video, and passes it as
					// the url extra; a null or empty cursor opens nothing.
					Cursor c = this.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
					if (c != null  && c.moveToFirst()) {
						String filPath = c.getString(0);
						Intent intent = new Intent();
						intent.putExtra("url", filPath);
						intent.setClass(this, PostVideoActivity.class);
						startActivity(intent);
					}
				}else{
					return;
				}
			} else {
				return;
			}
			break;
		// Refreshes mainFragment's bluetooth button after that request returns, whatever the
		// result.
		case MainFragment.BLE_CODE: // 动态更新蓝牙按钮状态
			mainFragment.setBleImgEnable();
			break;
		case CommunityFragment.SMALL_VIDEO:
			if (data != null) {
						Uri selectedVideo = data.getData();
						// Images.Media.DATA and MediaColumns.DATA name the same _data column, so
						// this lookup also reads a video Uri's path.
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = this.getContentResolver().query(
								selectedVideo, filePathColumn, null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String videoPath = cursor.getString(column_index);
						Intent intent = new Intent();
						intent.putExtra("url", videoPath);
						intent.setClass(this, PostVideoActivity.class);
						startActivity(intent);

			} else {
				return;
			}
			break;
		// 1001 crops the image at SystemTools.imageUri and 1002 the picked Uri, both at 460 by
		// 500; 1003 opens PostActivity without passing any data.
		case 1001:
			if (data != null) {
				SystemTools.cropImageUri(this,SystemTools.imageUri, 460, 500);
			} else {
				return;
			}
			break;
		case 1002:
			if (data != null) {
				SystemTools.cropImageUri(this,data.getData(), 460, 500);
			} else {
				return;
			}
			break;
		case 1003:
			if (data != null) {
				Intent intent = new Intent();
				intent.setClass(this,PostActivity.class);
				startActivity(intent);
			} else {
				return;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private  BroadcastReceiver airplaneModeReceiver;

    /**
     * When airplane mode flips and getWifiAPState returns 11, re-enables the hotspot with the ssid
     * saved under DVR_CONNECT_CONFIG, or an empty name if none was saved.
     */
    private class AirplaneModeBroadcastReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            	APUtil util = new APUtil(getApplicationContext());
            	if( 11 == util.getWifiAPState() ) {
            		String recentWIFISSID = getSharedPreferences("DVR_CONNECT_CONFIG",Context.MODE_PRIVATE)
                    .getString("ssid","");
            		
            		util.setWifiApEnabled(recentWIFISSID, true);
            	}
            }
        }
    }

	private HomeReceiver homeReceiver;

	/**
	 * On ACTION_CLOSE_SYSTEM_DIALOGS, for example when the home key closes system dialogs, sets
	 * APUtil.isSleep so onResume can restore the hotspot, and broadcasts action start carrying the
	 * saved ssid.
	 */
	private class HomeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String recentWIFISSID = getSharedPreferences("DVR_CONNECT_CONFIG",Context.MODE_PRIVATE)
                   .getString("ssid","");
			String action = intent.getAction();  
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				APUtil.isSleep = true;
				Intent start = new Intent();
				start.setAction("start");
				start.putExtra("ssid", recentWIFISSID);
				DazaMainActivity.this.sendBroadcast(start);  
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared before the state check, so one home event leads to at most one
		// re-enable attempt on the next resume.
		if( APUtil.isSleep ) {
			APUtil.isSleep = false;
			APUtil util = new APUtil(getApplicationContext());  
			if( 11 == util.getWifiAPState() ) {
				String recentWIFISSID = getSharedPreferences("DVR_CONNECT_CONFIG",Context.MODE_PRIVATE)
                        .getString("ssid","");
				
				util.setWifiApEnabled(recentWIFISSID, true);
			}			
		}
	}
}
