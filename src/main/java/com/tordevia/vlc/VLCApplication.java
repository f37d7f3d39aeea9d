/*
 * Sets up the whole app when the process starts. It initializes the push, SMS, map and analytics
 * SDKs, the local database and global settings, and image loading. It then starts a background
 * thread that runs a non-blocking TCP server on port 3333; that server records the address of
 * whichever peer connects in DVR_IP and replies "1". Static fields hold the last connection
 * details and a list of live activities for app-wide access, and getAppContext exposes the
 * instance stored in onCreate. It also receives DVRHttp results, and it starts and stops the BLE
 * auto-connect service through one stored Intent.
 */
package com.tordevia.vlc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

import com.baidu.mapapi.SDKInitializer;
import com.alririx.dzgz.R;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bluetooth.ble.BLEAutoConnectService;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Database;
import com.wellarel.core.Global;
import com.wellarel.utils.Util;
import com.wellarel.wifi.WifiDiscover;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class VLCApplication extends Application implements
        DVRHttp.DvrConnectCallback {

    /**
     * Filled by addActivity without duplicates and kept in insertion order, so finishActivity's
     * index refers to that order.
     */
    public static ArrayList<Activity> activityList = new ArrayList<Activity>();
    public static String LastConnectDeviceWifiSSID = "";
    public static String LastConnectInternet = "";
    public static String LastConnectIntenetWifiSSID = "";// 上一次连接互联网wifi的名称
    public static String LastConnectedBluetoothDeviceAddress = "";

    /**
     * Request codes passed to DVRHttp.connect come back in the callbacks; fail only reacts to
     * STAYTION_CODE.
     */
    private final int DEL_CODE = 1;
    private final int STAYTION_CODE = 2;

    /**
     * Host used to build the DVR request URL in the Wi-Fi listener.
     */
    public static String LastConnectIP = "192.168.1.254";
    /**
     * Stays null until a peer connects to the port 3333 server; then holds that peer's address
     * without the port.
     */
    public static String DVR_IP = null;

    /**
     * Must be assigned in onCreate before checkDVRConnectConfig reads it.
     */
    private SharedPreferences sp;
    public static final String DVR_CONNECT_CONFIG = "DVR_CONNECT_CONFIG";
    public static DisplayImageOptions optionsPicture;
    public static DisplayImageOptions optionsVideo;
    /**
     * Comes from stored preferences or from the Wi-Fi success callback.
     */
    private String ssid;
    private boolean isDoingBT = false;// 标志应用是否正在蓝牙交互

    private boolean isShareUI = false;

    private boolean isShareDvr = false;

    ExecutorService threadpool;

    /**
     * Set in onCreate, so getAppContext returns null before that runs.
     */
    private static VLCApplication sInstance;

    public VLCApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        sp = getSharedPreferences(DVR_CONNECT_CONFIG, MODE_PRIVATE);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        MobclickAgent.setDebugMode(false);
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        sInstance = this;

        Database mHelper = new Database(this);
        // Later code reaches the database through Global.DB.
        Global.DB = mHelper.getReadableDatabase();
        AppConfig.InitTables();
        DvrSetting.Init();// 初始化dvr
        Global.global_UserInfo = null;

        // Disk cache is capped at 250 * 1024 * 1024 = 262,144,000 bytes and 1000 files, with
        // MD5-named files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(250 * 1024 * 1024)
                .diskCacheFileCount(1000)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
        ImageLoader.getInstance().init(config);
        // Both init methods also assign the static fields themselves, so these assignments store
        // the same objects.
        optionsPicture = VLCApplication.initOptionPicture();
        optionsVideo = VLCApplication.initOptionVideo();
        // Runs last because it reads sp and starts the socket server thread.
        checkDVRConnectConfig();
    }

    /**
     * On a successful Wi-Fi connect, this stores the SSID and sends an HTTP request tagged
     * DEL_CODE to LastConnectIP; the result arrives in the callback methods below.
     */
    private void registeWifiListener() {
        // 注册监听WIFI URL广播
        WifiDiscover mWifiDiscover = new WifiDiscover();
        mWifiDiscover.registerWifiBroadcast(this,
                new WifiDiscover.OnZ9WifiConnectListener() {

                    @Override
                    public void onZ9WifiConnectSuccess(String ssid) {
                        Util.showPrintMsg("onZ9WifiConnectSuccess");
                        VLCApplication.this.ssid = ssid;
                        DVRHttp.connect(getApplicationContext(),
                                "http://" + LastConnectIP + "/FW96655A.BIN?del=1",
                                DEL_CODE, VLCApplication.this);
                        Util.showPrintMsg("STAYTION");

                    }

                    @Override
                    public void onZ9WifiConnectFail() {
                        Util.showPrintMsg("onZ9WifiConnectFail");
                    }
                });
    }

    /**
     * 读取DVR连接配置并启动socket server
     */
    private void checkDVRConnectConfig() {
        // The stored SSID is reused only when both flags are true; otherwise ssid keeps its
        // current value.
        boolean isHasAPConfig = sp.getBoolean("isHasAPConfig", false);
        boolean isFirstConnect = sp.getBoolean("isFirstConnect", false);
        if (isHasAPConfig && isFirstConnect) {
            ssid = sp.getString("ssid", "");
        }
        // The server starts whether or not a stored configuration exists.
        connectSocket();

    }

    /**
     * nio socket server listening at port 3333
     */
    private void connectSocket() {
        // Runs on its own thread because connectSocketNio loops forever; an IOException from
        // opening or binding ends the thread after logging.
        new Thread() {
            @Override
            public void run() {
                try {
                    connectSocketNio();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Util.showPrintMsg("e1=" + e1.toString());
                }
            };
        }.start();
    }

    /**
     * Never returns normally; it ends only by throwing.
     */
    private void connectSocketNio() throws IOException {
        Selector selector = Selector.open();
        ServerSocketChannel listenerChannel = ServerSocketChannel.open();
        // Listens on port 3333 on all interfaces; if the port is already bound, the IOException
        // reaches connectSocket.
        listenerChannel.socket().bind(new InetSocketAddress(3333));
        // Must be non-blocking before registering with the selector.
        listenerChannel.configureBlocking(false);
        listenerChannel.register(selector, SelectionKey.OP_ACCEPT);

        while (true) {
            // selectNow returns at once, so the loop keeps polling without waiting.
            if (selector.selectNow() == 0) {
                continue;
            }
            Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();
            while (keyIter.hasNext()) {
                SelectionKey key = keyIter.next();
                try {
                    if (key.isAcceptable()) {
                        ServerSocketChannel serverChannel = (ServerSocketChannel) key
                                .channel();
                        SocketChannel clientChannel = serverChannel.accept();
                        String ip_temp = clientChannel.socket()
                                .getRemoteSocketAddress().toString()
                                .replace("/", "");
                        if (!TextUtils.isEmpty(ip_temp)) {
                            int index = ip_temp.indexOf(":");
                            DVR_IP = ip_temp.substring(0, index);
                            ByteBuffer writeBuffer = ByteBuffer
                                    .wrap("1".getBytes("UTF-8"));
                            // Sends the single byte "1". The client channel is never registered
                            // with the selector, so nothing is read from it.
                            clientChannel.write(writeBuffer);
                        }

                    }
                } catch (IOException e) {
                    // The key is removed on failure as well, because the selector does not clear
                    // its selected-key set.
                    keyIter.remove();
                    continue;
                }
                // Without this removal, the same key would be handled again on the next pass.
                keyIter.remove();
            }
        }
    }

    public String getIP(String addr) {
        String tmp = null;
        // 匹配规则
        String regex_te = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        Pattern p = Pattern.compile(regex_te);
        Matcher m = p.matcher(addr);
        if (m.find()) {
            tmp = m.group();
        }
        return tmp;
    }

    /**
     * Duplicates are detected with contains and ignored.
     */
    public static void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
            Util.showPrintMsg("add");
        }
    }

    /**
     * A null argument is ignored; removing an activity not in the list changes nothing.
     */
    public static void removeActivity(Activity activity) {
        if (activity != null) {
            activityList.remove(activity);
            Util.showPrintMsg("remove");
        }
    }

    /**
     * Does nothing on an empty list; otherwise i must be between 0 and size-1. The finished
     * activity stays in the list until removeActivity is called.
     */
    public static void finishActivity(int i) {
        if (activityList.size() != 0) {
            Activity activity = activityList.get(i);
            if (activity != null) {
                activity.finish();
                Util.showPrintMsg("finish");
            }
        }
    }

    /**
     * Shows the photo placeholder while loading, for empty URIs and on failure. Images are cached
     * on disk only and decoded as RGB_565. The result is stored in the static field and also
     * returned.
     */
    public static DisplayImageOptions initOptionPicture() {
        optionsPicture = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_file_default_photo)
                .showImageForEmptyUri(R.drawable.ic_file_default_photo)
                .showImageOnFail(R.drawable.ic_file_default_photo)
                .cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .build();
        return optionsPicture;
    }

    /**
     * Same settings as initOptionPicture, but with the video placeholder.
     */
    public static DisplayImageOptions initOptionVideo() {
        optionsVideo = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_file_default_video)
                .showImageForEmptyUri(R.drawable.ic_file_default_video)
                .showImageOnFail(R.drawable.ic_file_default_video)
                .cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .build();
        return optionsVideo;
    }

    /**
     * Set true only by connect's success callback and never reset here.
     */
    boolean isfinded = false;

    /**
     * Sends an asynchronous GET to host. Any successful response sets isfinded; a failure leaves
     * it unchanged.
     */
    void connect(String host, int port) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(host, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                isfinded = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
            }
        });
    }

    public static VLCApplication getAppContext() {

        return sInstance;
    }

    /**
     * These DVRHttp callbacks take no action.
     */
    @Override
    public void success(int requestCode, String info) {
    }

    @Override
    public void fileDeal(int requestCode, String fileName) {

    }

    @Override
    public void parserError(int requestCode, Exception e) {

    }

    @Override
    public void endDocument(int requestCode) {

    }

    @Override
    public void fail(int requestCode, int statusCode, Throwable error,
                     String info) {
        // Only STAYTION_CODE failures show a toast; DEL_CODE failures are ignored.
        switch (requestCode) {

            case STAYTION_CODE:
                Toast.makeText(getApplicationContext(), "切换DVR状态失败", Toast.LENGTH_LONG)
                        .show();
                break;
        }

    }

    /**
     * Kept so stopBleAutoService can stop the same service; null when none has been started.
     */
    private Intent serviceIntent = null;

    /**
     * Each call replaces the stored Intent. The extra tells the service whether a disconnect
     * triggered the start.
     */
    public void startBleAutoService(boolean isDisconnectEvent) {
        serviceIntent = new Intent(this, BLEAutoConnectService.class);
        serviceIntent.putExtra("isDisconnectEvent", isDisconnectEvent);
        VLCApplication.this.startService(serviceIntent);
    }

    /**
     * Does nothing if no service was started through startBleAutoService.
     */
    public void stopBleAutoService() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Whether a Bluetooth interaction is in progress; set only by callers through setDoingBT.
     */
    public boolean isDoingBT() {
        return isDoingBT;
    }

    public void setDoingBT(boolean isDoingBT) {
        this.isDoingBT = isDoingBT;
    }

    public boolean isShareUI() {
        return isShareUI;
    }

    public void setShareUI(boolean isShareUI) {
        this.isShareUI = isShareUI;
    }

    public boolean isShareDvr() {
        return isShareDvr;
    }

    public void setShareDvr(boolean isShareDvr) {
        this.isShareDvr = isShareDvr;
    }

}
