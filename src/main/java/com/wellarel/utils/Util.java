/*
 * Collects static helpers for logging, toasts, hex formatting of Bluetooth characteristic values,
 * checking whether a service is running, turning Unix timestamps into date text and testing for
 * digit strings. It also has an instance-based sound player. For the sound part, initSoundPool
 * must run on the same instance before playSound, because playSound reads the pool and the id map
 * that initSoundPool fills.
 */
package com.wellarel.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bluetooth.ble.BleDefinedUUIDs;
import com.wellarel.bluetooth.ble.BleNamesResolver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 工具类 */
@SuppressLint("NewApi")
public class Util{
	
	/** 格式化 字符串 打印调试用 */
	public static void showPrintMsg(String msg) {
		Log.d("showPrintMsg", msg);
	}
	
	
	/**
	 * 显示Toast
	 * @param context
	 * @param text
	 */
	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 格式化字符串 调试用
	 * 
	 * @param ch
	 *            蓝牙数据 <?>
	 * @return 字符串
	 */
	public static String getAsciiValue(BluetoothGattCharacteristic ch){
		String mAsciiValue = null;
		// The branches for known UUIDs read index 0, and for appearance index 1, directly, so they
		// expect a value at least that long.
		byte[] rawValue = ch.getValue();
		
		UUID uuid = ch.getUuid();
		if(uuid.equals(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT)){
			// Bit 0 of the flags byte picks the value width, which is read just after the flags:
			// 1 reads a uint8 at offset 1, 2 reads a uint16 at offset 1.
			int flag = rawValue[0];
			int format = -1;
			// Heart Rate bit 1 is set
			if ((flag & 0x01) == 0x01) {
				format = 2;
			} else {
				format = 1;
			}

			// For flags 0x01 followed by bytes 0x48 0x00, format is 2 and the UINT16 read at
			// offset 1 gives 72, so the text is 72 bpm.
			int heartRate = ch.getIntValue((format == 1) ? BluetoothGattCharacteristic.FORMAT_UINT8 : BluetoothGattCharacteristic.FORMAT_UINT16, 1);
			mAsciiValue = heartRate + " bpm";

		}
		// 心率值
		else if (uuid.equals(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT)) {
			mAsciiValue = ch.getStringValue(0);
		// 型号
		} else if (uuid.equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING) || uuid.equals(BleDefinedUUIDs.Characteristic.FIRMWARE_REVISION_STRING)) {
			mAsciiValue = ch.getStringValue(0);

		// 外观
		} else if (uuid.equals(BleDefinedUUIDs.Characteristic.APPEARANCE)) {
			// Two bytes read low byte first: 0x41 0x03 give 0x41 + (0x03 << 8) = 65 + 768 = 833.
			int value = rawValue[0] + (rawValue[1] << 8);
			mAsciiValue = BleNamesResolver.resolveAppearance(value);
		//蓝牙中的心率传感器的位置
		} else if (uuid.equals(BleDefinedUUIDs.Characteristic.BODY_SENSOR_LOCATION)) {
			mAsciiValue = BleNamesResolver.resolveHeartRateSensorLocation(rawValue[0]);
		}

		else if (uuid.equals(BleDefinedUUIDs.Characteristic.BATTERY_LEVEL)) {
			// A first byte of 0x55 gives 85 and the text 85% battery level.
			int battery = rawValue[0];

			mAsciiValue = battery + "% battery level";
		} else {
			int value = 0;

			if (rawValue.length > 0)
				value = rawValue[0];

			if (rawValue.length > 1)
				value += (rawValue[1] << 8);

			if (rawValue.length > 2)
				value += (rawValue[2] << 8);

			if (rawValue.length > 3)
				value += (rawValue[3] << 8);

			if (rawValue.length > 0) {
				// Each byte is formatted with %c as one character; a byte the formatter rejects
				// throws, is caught and is left out of the text.
				StringBuilder stringBuilder = new StringBuilder(rawValue.length);
				for (byte byteChar : rawValue)
					try {
						stringBuilder.append(String.format("%c", byteChar));
					} catch (Exception e) {

					}

				mAsciiValue = stringBuilder.toString();
			}

		}
		// Whatever the branches above produced, the returned value is the hex form of the raw
		// bytes, e.g. 0x4855 for bytes 0x48 0x55.
		mAsciiValue = Util.getHexString(rawValue);
		return mAsciiValue;
	}

	/**
	 * 获取HEX 字符串值
	 * 
	 * @param rawValue
	 *            字节数组
	 * @return HEX 字符串
	 */
	public static String getHexString(byte[] rawValue) {
		// Null or empty input gives an empty string. Otherwise each byte becomes two uppercase hex
		// digits after one 0x prefix, so bytes 0x0A 0xFF give 0x0AFF.
		String mHexValue = "";
		if (rawValue != null && rawValue.length > 0) {

			final StringBuilder hexString = new StringBuilder(rawValue.length);
			for (byte byteChar : rawValue)
				hexString.append(String.format("%02X", byteChar));

			mHexValue = "0x" + hexString.toString();

		}
		return mHexValue;
	}
	
	/**
	 *  //检测服务是否开启
	 * @param mContext
	 * @param serviceName 服务所在类
	 * @return		是否开启
	 */
	public static boolean isServiceWork(Context mContext, String serviceName){
        boolean isWork = false;
        
        //获取当前正在运行的服务 . 此处可以获得服务的类名，也可以获得该服务的包名。
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        
        // Only up to 40 running services are returned and searched, so a service beyond that count
        // reads as not running.
        List<ActivityManager.RunningServiceInfo> myList = myManager.getRunningServices(40);
        
        if (myList.size() <= 0) {
            return false;
        }
        
        for (int i = 0; i < myList.size(); i++) {
            // serviceName must be the fully qualified class name, because it is compared exactly
            // with getClassName.
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
	
    /**
	 *  //变时间戳
	 * @param time 时间戳(秒或毫秒)
	 * @param dateFormat 格式
	 * @return		日期字符串
	 */
	public static String TimestampToDate( String  time,String dateFormat){
		// The digit pattern also matches an empty string, hence the separate empty check; input
		// that is not all digits comes back unchanged.
		if(isNumeric(time)&&!time.equals("")){
			// A 13-digit value counts as milliseconds and is cut to its first 10 digits, giving
			// seconds; any other length counts as seconds. E.g. 1500000000123 becomes 1500000000,
			// and times 1000L that is 1500000000000 ms. Because of Integer.parseInt, the seconds
			// value must fit in an int, at most 2147483647.
			long timestamp = Integer.parseInt(time.length()==13?time.substring(0,10):time)*1000L;  
			Timestamp ts = new Timestamp(timestamp);  
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			return formatter.format(ts);
		}else{
			return time;
		}
	}
    
    /**  
     * 判断是不是数字  
     */  
     public static boolean isNumeric(String str){ 
       // The star allows zero digits, so an empty string counts as numeric here.
       Pattern pattern = Pattern.compile("[0-9]*"); 
       return pattern.matcher(str).matches();    
    }  
	
	// 声音变量
	private	SoundPool sp;
	/**
	 * Maps the keys 1, 2 and 3 to the sample ids that SoundPool.load returns.
	 */
	private HashMap spMap;
	
	/**
	 * 加载声音文件
	 * @param context 上下文对象
	 */
	public void initSoundPool(Context context){
		// The pool plays at most one stream at a time.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer,Integer>();
		spMap.put(1, sp.load(context, R.raw.xiangjishengyin, 1));
		spMap.put(2, sp.load(context, R.raw.begin_record, 1));
		spMap.put(3, sp.load(context, R.raw.end_record, 1));
	}
	
	/**
	 * 播放声音
	 * @param context 上下文对象
	 * @param sound 声音文件ID
	 * @param number 循环次数
	 */
	public void playSound(Context context,int sound,int number){
		 AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		 float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		 float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		 // Playback follows the music stream's level: a current volume of 7 out of a maximum of 15
		 // gives about 0.47 for both channels.
		 float volumnRatio = audioCurrentVolumn/audioMaxVolumn;
		 
		 // sound must be 1, 2 or 3, the keys initSoundPool put; other keys have no entry in the
		 // map. number is the SoundPool loop count, where 0 plays once and -1 loops forever.
		 sp.play(Integer.parseInt(spMap.get(sound).toString()), volumnRatio ,volumnRatio,1,number,1);
	}
	
}
