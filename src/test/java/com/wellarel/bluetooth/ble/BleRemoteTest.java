/*
 * Runs the app under Robolectric against one simulated BLE remote. setUp enables the adapter,
 * makes the remote advertise and answer connections through the answers interceptor, and binds
 * every client to a single DeviceService. Tests then go through the app's own screens, usually via
 * pairFromHomeTab, and follow the link with link() and notifying(). started() takes the services
 * the app asked to start off Robolectric's queue and runs them. press() feeds key notifications as
 * the remote would. keys and keyProperties are read at each connection, so a test changes them
 * before it pairs.
 */
package com.wellarel.bluetooth.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alririx.dzgz.R;
import com.dorvalia.deviceService.DeviceService;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.core.AppConfig;
import com.wellarel.testing.AppHarness;
import com.wellarel.utils.NetsConstant;
import com.wellarel.utils.SPUtils;
import com.wellarel.view.main.DazaMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The BLE button remote: pairing from the home tab, reconnecting by itself, and its button presses. */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteTest {
	/**
	 * The remote's MAC, expected both in its list row and as the saved pairing.
	 */
	static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	/**
	 * The service and characteristic that the simulated remote offers; pairing is expected to save
	 * the characteristic's UUID.
	 */
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID KEYS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * A descriptor added to the key characteristic, so the app can switch notifications on by
	 * writing it.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	Application app;
	BluetoothDevice remote;
	/**
	 * By default the characteristic allows notify and read; a test drops NOTIFY to see the device
	 * refused.
	 */
	int keyProperties = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;
	/**
	 * The key characteristic's UUID; a test swaps it before pairing to offer a different
	 * characteristic.
	 */
	UUID keys = KEYS;

	@Before
	public void setUp() throws Exception {
		AppHarness.boot();
		app = RuntimeEnvironment.getApplication();
		// A static flag, set here so every test starts with no link recorded.
		BLEAutoConnectService.hasConnect = false;
		// Reports BLE support so that the app's feature check passes.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The remote: in range and advertising; it accepts every connection and offers its key service.
		remote = adapter.getRemoteDevice(ADDRESS);
		shadowOf(remote).setName("Key remote");
		// Every scan returns this result, with an RSSI of -50.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(remote, null, -50, 0));
		// The interceptor runs on each connectGatt to this device, reconnects included.
		shadowOf(remote).setGattConnectionInterceptor(answers);
		// the app's BLE module, which each client binds
		DeviceService module = Robolectric.buildService(DeviceService.class).create().get();
		// Any bind with this intent gets the module's binder, so all clients share one
		// DeviceService instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DeviceService.class),
				new ComponentName(app, DeviceService.class), module.onBind(null));
	}

	/** A remote that accepts the connection and offers its key service. */
	ShadowBluetoothDevice.BluetoothGattConnectionInterceptor answers = gatt -> {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(keys, keyProperties,
					BluetoothGattCharacteristic.PERMISSION_READ);
			ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(ch);
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(ch);
			// Status 0 is GATT_SUCCESS and state 2 is STATE_CONNECTED. Posting the callback makes
			// it arrive after connectGatt returns, as it does on a device.
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, 2));
		};

	/** The app's latest GATT connection to the remote, or null. */
	BluetoothGatt link() {
		// Each reconnect adds a new BluetoothGatt, so the newest one is the live link; one test
		// compares it with the link that was lost.
		List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	/** Whether notifications are switched on (the CCCD written) on that connection. */
	static boolean notifying(BluetoothGatt gatt) {
		// True only when the last bytes written on the connection are the enable-notification
		// value, which the CCCD write carries.
		return gatt != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}

	/** The service the app asked to start, resolved as the system resolves it; created and started. */
	@SuppressWarnings("unchecked")
	<T extends Service> T started(Class<T> cls) {
		Intent intent;
		// Drains the queue of started-service intents. Intents for other services are consumed and
		// skipped, so a later call sees only starts made after this one.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
			// Builds the service with the very intent it was started with, then runs onCreate and
			// onStartCommand with flags 0 and start id 1.
			if (r != null && r.serviceInfo.name.equals(cls.getName()))
				return (T) Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** From the start: logs in, taps the home tab's Bluetooth button and picks the remote in the list. */
	OperateService pairFromHomeTab(String phone) throws Exception {
		Activity main = AppHarness.registerAndLogin(phone, "123456");
		((View) main.findViewById(R.id.right_img).getParent()).performClick();
		Activity ble = AppHarness.next();
		ListView list = (ListView) ble.findViewById(R.id.list_view);
		// Waits up to 5 s for the scan to put the one remote in the list.
		AppHarness.waitFor(() -> list.getCount() == 1, 5000);
		assertTrue(AppHarness.texts(ble).contains("Key remote | " + ADDRESS));
		// a second remote comes into range: the search button scans again
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -70, 0));
		ble.findViewById(R.id.right_layout).performClick();
		AppHarness.waitFor(() -> list.getCount() == 2, 5000);
		// Scan order is not fixed, so the remote's row is found by address: row 0 if the first
		// item is ADDRESS, otherwise row 1.
		int row = ((BluetoothDevice) list.getItemAtPosition(0)).getAddress().equals(ADDRESS) ? 0 : 1;
		list.performItemClick(list.getChildAt(row), row, row);
		// Picking a device pairs it; the list then finishes itself with RESULT_OK.
		AppHarness.waitFor(ble::isFinishing, 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(ble).getResultCode());
		// Pairing is expected to start OperateService, which is returned running.
		return started(OperateService.class);
	}

	@Test
	public void pairTheRemoteFromTheHomeTab() throws Exception {
		pairFromHomeTab("13911000001");
		// The address is in the device file, notifications are on, and the key characteristic's
		// UUID is kept under cUUid in BLE_CONFIG.
		assertEquals(ADDRESS, SPUtils.getBTDeviceAddress(app));
		assertTrue(notifying(link()));
		assertEquals(KEYS.toString(), app.getSharedPreferences(BLEtoothActivity.BLE_CONFIG, 0).getString("cUUid", ""));
	}

	@Test
	public void aDeviceWhoseFirstCharacteristicDoesNotNotifyIsRefused() throws Exception {
		// Without NOTIFY the connection still opens, but the app must show the failure toast, stay
		// on the list, save nothing and never write the CCCD.
		keyProperties = BluetoothGattCharacteristic.PROPERTY_READ;
		Activity ble = AppHarness.start(new Intent(app, BLEtoothActivity.class));
		ListView list = (ListView) ble.findViewById(R.id.list_view);
		AppHarness.waitFor(() -> list.getCount() == 1, 5000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHarness.waitFor(() -> app.getString(R.string.connect_bluetooth_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(ble.isFinishing());
		assertEquals("", SPUtils.getBTDeviceAddress(app));
		assertFalse(notifying(link()));
	}

	@Test
	public void reconnectsBySelfAndTheHomeIconFollowsTheLink() throws Exception {
		// Saved before login, so the auto-connect service finds a remote to connect to.
		SPUtils.setBTDeviceAddress(app, ADDRESS);
		Activity main = AppHarness.registerAndLogin("13911000002", "123456");
		View icon = main.findViewById(R.id.right_img);
		// Runs the auto-connect service that the login started; it connects without the list.
		started(BLEAutoConnectService.class);
		AppHarness.waitFor(() -> notifying(link()), 5000);
		// Once notifications are on, the home icon shows the connected drawable.
		assertEquals(R.drawable.bluetooth_eable, shadowOf(icon.getBackground()).getCreatedFromResId());
		// The connection also starts OperateService, which is created here before the link drops.
		started(OperateService.class);
		// the link drops: the icon turns grey and the auto-connect service is started again
		BluetoothGatt lost = link();
		// Reports a disconnect, state 0, with a non-zero status on the current link.
		shadowOf(lost).getGattCallback().onConnectionStateChange(lost, 8, 0);
		AppHarness.waitFor(() -> true, 0);
		assertEquals(R.drawable.bluetooth_disable, shadowOf(icon.getBackground()).getCreatedFromResId());
		// The drop must start the auto-connect service again; running it opens a new link.
		started(BLEAutoConnectService.class);
		// A new BluetoothGatt that notifies shows a reconnect, not the old link.
		AppHarness.waitFor(() -> link() != lost && notifying(link()), 5000);
		assertEquals(R.drawable.bluetooth_eable, shadowOf(icon.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aFailedConnectionIsReportedAndCanBeTriedAgain() throws Exception {
		pairFromHomeTab("13911000004");
		// the list again, while the first remote is connected: the second one does not answer
		Activity ble = AppHarness.start(new Intent(app, BLEtoothActivity.class));
		ListView list = (ListView) ble.findViewById(R.id.list_view);
		// The opposite pick to pairFromHomeTab: the other device, which has no interceptor and
		// never reports connected.
		int row = ((BluetoothDevice) list.getItemAtPosition(0)).getAddress().equals(ADDRESS) ? 1 : 0;
		list.performItemClick(list.getChildAt(row), row, row);
		// 21 s of simulated time lets the app give up on the silent device, show the retry toast
		// and close its progress dialog.
		AppHarness.idleFor(21000);
		assertEquals(app.getString(R.string.connect_fail_and_retry), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// it answers now: a second tap connects and pairs it
		BluetoothDevice other = (BluetoothDevice) list.getItemAtPosition(row);
		// With the interceptor in place, the same row now connects, and its address replaces the
		// first remote's.
		shadowOf(other).setGattConnectionInterceptor(answers);
		list.performItemClick(list.getChildAt(row), row, row);
		AppHarness.waitFor(ble::isFinishing, 5000);
		assertEquals(other.getAddress(), SPUtils.getBTDeviceAddress(app));
	}

	/**
	 * Sends one key event as a notification through the app's own GATT callback: two bytes, 0 and
	 * then the key code. The codes used here are 1 down, 5 left, 6 long left, 7 centre and 8 long
	 * centre.
	 */
	void press(int code) {
		BluetoothGatt gatt = link();
		BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(keys);
		ch.setValue(new byte[] { 0x00, (byte) code });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		AppHarness.waitFor(() -> true, 0);
	}

	/**
	 * Waits up to 10 s for that string to be the latest toast.
	 */
	void awaitToast(int text) {
		AppHarness.waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void buttonPressesDriveTheCamera() throws Exception {
		pairFromHomeTab("13911000003");
		// With no DVR address known, a centre press only shows the check-DVR hint; announceCamera
		// then makes the camera reachable.
		VLCApplication.DVR_IP = null;
		press(7);
		awaitToast(R.string.check_dvr_hint);
		AppHarness.announceCamera();
		// centre: photo mode, then a photo
		int photos = AppHarness.camera.files("PHOTO").size();
		press(7);
		awaitToast(R.string.tack_photo_success);
		assertEquals(0, AppHarness.camera.mode);
		assertEquals(photos + 1, AppHarness.camera.files("PHOTO").size());
		// long left: a photo, downloaded and shared
		int shares = OnekeyShare.shares.size();
		press(6);
		AppHarness.waitFor(() -> OnekeyShare.shares.size() > shares, 10000);
		// The shared image path points at a file that is not empty, so the photo was downloaded.
		assertTrue(new File(OnekeyShare.shares.get(shares).get("imagePath").toString()).length() > 0);
		// long centre: about 10 s of film, downloaded, uploaded and its play address shared
		press(8);
		// Each poll idles 1 s, so the clip's recording time passes in simulated time.
		AppHarness.waitFor(() -> {
			AppHarness.idleFor(1000);
			return OnekeyShare.shares.size() > shares + 1;
		}, 20000);
		ShareParams video = OnekeyShare.shares.get(shares + 1);
		// The shared address is an http link that ends in /short/, digits and .mov.
		assertTrue(video.get("url").toString().matches("http://.*/short/\\d+\\.mov"));
		AppHarness.waitFor(AppHarness.camera::isRecording, 10000);
		assertEquals(1, AppHarness.camera.mode);
		// left: the top screen closes
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, DazaMainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		Activity top = VLCApplication.activityList.get(VLCApplication.activityList.size() - 1);
		assertFalse(top.isFinishing());
		press(5);
		assertTrue(top.isFinishing());
	}

	/** Centre: a photo is taken, as it is whenever the remote is ready. */
	void photoTaken() {
		// Clears old toasts so that an earlier success toast cannot satisfy the wait.
		ShadowToast.reset();
		press(7);
		awaitToast(R.string.tack_photo_success);
	}

	@Test
	public void pressesThatEndWithoutAShareLeaveTheRemoteReady() throws Exception {
		pairFromHomeTab("13911000005");
		AppHarness.announceCamera();
		// down starts nothing
		press(1);
		photoTaken();
		// left while another app is in front closes nothing
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Another app's screen is on top, so a left press must not finish anything.
		task.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		press(5);
		photoTaken();
		// long centre, and the server refuses the upload: the hint closes
		NetsConstant.UPDATE_MOVIE = AppConfig.serverString + "daza_app/php/login.php?language=zh_cn";
		press(8);
		AppHarness.waitFor(() -> {
			AppHarness.idleFor(1000);
			return app.getString(R.string.request_fail).equals(ShadowToast.getTextOfLatestToast());
		}, 20000);
		// The progress dialog is closed, and a photo still works after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		photoTaken();
	}

	@Test
	public void aHeartRateStrapPickedAsTheRemoteSendsItsValue() throws Exception {
		keys = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"); // Heart Rate Measurement
		pairFromHomeTab("13911000006");
		AppHarness.announceCamera();
		// flags 0x01: a 16-bit rate follows, 72 bpm
		BluetoothGatt gatt = link();
		BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(keys);
		ch.setValue(new byte[] { 0x01, 0x48, 0x00 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		AppHarness.waitFor(() -> true, 0);
		// The app broadcasts the raw characteristic bytes as hex text after 0x, here 01, 48 and
		// 00.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("0x014800", sent.get(sent.size() - 1).getStringExtra("value"));
	}
}
