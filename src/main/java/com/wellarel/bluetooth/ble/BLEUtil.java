/*
 * Binds to DeviceService and turns its broadcasts (device found, services found, characteristic
 * changed, connection state, error) into calls on listener interfaces. Each add or set method
 * stores a listener in a field and registers a receiver for one action. When a broadcast arrives,
 * that receiver reads the listener field, so the listener passed most recently is the one called.
 * Receivers stay registered until onPause or the matching close method unregisters them with the
 * same Context. The service is bound with initializeDeviceService and released with unBindService.
 */
package com.wellarel.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

import com.wellarel.utils.Util;
import com.dorvalia.deviceService.BTServiceProfile;
import com.dorvalia.deviceService.DeviceService;
import com.dorvalia.deviceService.IDeviceCommand;
import com.dorvalia.deviceService.receivers.CharacteristicReceiver;
import com.dorvalia.deviceService.receivers.DeviceDiscoveredRecevier;

import java.util.ArrayList;
import java.util.List;

public class BLEUtil {

    /**
     * Created and registered by addDeviceDiscoveredReceiver and unregistered in onPause.
     */
    private DeviceDiscoveredReceiver mDeviceDiscoveredReceiver;

    private ServicesDiscoveredReceiver mServicesDiscoveredReceiver;

    private CharacteristicChangedReceiver mCharacteristicChangedReceiver;

    private ConnectionStateReceiver connectionStateReceiver;
    private ErrorConnectStatusReceiver errorConnectStatusReceiver;

    /**
     * Kept so that unBindService can hand unbindService the same ServiceConnection object that was
     * bound. It stays null until initializeDeviceService runs.
     */
    private ServiceConnection mConnection;
    /**
     * The inner receivers read these listener fields at broadcast time rather than holding their
     * own copies.
     */
    private OnServicesDiscoveredReceiverListener onServicesDiscoveredReceiverListener;
    private OnCharacteristicChangedReceiverListener onCharacteristicChangedReceiverListener;
    private OnDeviceDiscoveredListener onDeviceDiscoveredListener;
    private OnConnectionStateReceiverListener onConnectionStateReceiverListener;
    private OnErrorConnectStatusListener onErrorConnectStatusListener;


    //初始化连接服务
    public void initializeDeviceService(Context context, ServiceConnection serviceConnection) {
        this.mConnection = serviceConnection;
        Intent i = new Intent(context, DeviceService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The boolean result is only
        // logged; the connected service reaches the caller through the ServiceConnection
        // callbacks.
        boolean ret = context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        Util.showPrintMsg("initService() bound with " + ret);
    }

    //关闭连接服务
    public void unBindService(Context context) {
        // Calling this before initializeDeviceService does nothing, because no connection has been
        // stored.
        if (mConnection != null) {
            context.unbindService(mConnection);
        }
    }

    /**
     * Every receiver gets its own filter that matches exactly one action string.
     */
    private void addReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        context.registerReceiver(receiver, filter);
    }

    //关闭接收器
    public void onPause(Context context) {

        // Unregisters only the discovery, services and characteristic receivers. The
        // connection-state and error receivers stay registered until their close methods run. Of
        // these fields, only the characteristic one is set back to null.
        if (mDeviceDiscoveredReceiver != null) {
            context.unregisterReceiver(mDeviceDiscoveredReceiver);
        }
        if (mServicesDiscoveredReceiver != null) {
            context.unregisterReceiver(mServicesDiscoveredReceiver);
        }
        if (mCharacteristicChangedReceiver != null) {
            context.unregisterReceiver(mCharacteristicChangedReceiver);
            mCharacteristicChangedReceiver = null;
        }

    }

    //添加广播---查询到蓝牙设备
    public void addDeviceDiscoveredReceiver(Context context, OnDeviceDiscoveredListener onDeviceDiscoveredListener) {
        // Each call creates and registers a fresh receiver instance, and the field keeps only the
        // newest one.
        mDeviceDiscoveredReceiver = new DeviceDiscoveredReceiver();
        addReceiver(context, mDeviceDiscoveredReceiver, DeviceService.ACTION_DEVICE_DISCOVERED);
        this.onDeviceDiscoveredListener = onDeviceDiscoveredListener;
    }

    //添加广播---蓝牙设备的服务发现完毕
    public void addOnServicesDiscoveredReceiverListener(Context context, OnServicesDiscoveredReceiverListener
            onServicesDiscoveredReceiverListener) {
        mServicesDiscoveredReceiver = new ServicesDiscoveredReceiver();
        addReceiver(context, mServicesDiscoveredReceiver, DeviceService.ACTION_SERVICES_DISCOVERED);
        this.onServicesDiscoveredReceiverListener = onServicesDiscoveredReceiverListener;
    }

    //添加广播---接收特征值响应
    public void addOnCharacteristicChangedReceiverListener(Context context, OnCharacteristicChangedReceiverListener
            onCharacteristicChangedReceiverListener) {
        mCharacteristicChangedReceiver = new CharacteristicChangedReceiver();
        addReceiver(context, mCharacteristicChangedReceiver, DeviceService.ACTION_CHARACTERISTIC_CHANGED);
        this.onCharacteristicChangedReceiverListener = onCharacteristicChangedReceiverListener;
    }

    //关闭广播---观察特征值响应
    public void closeCharacteristicChangedReceiverListener(Context context) {
        // The field is cleared after unregistering, so a later onPause does not unregister the
        // same receiver twice.
        if (mCharacteristicChangedReceiver != null) {
            context.unregisterReceiver(mCharacteristicChangedReceiver);
            mCharacteristicChangedReceiver = null;
        }
    }

    //添加广播---接收连接状态
    public void setOnConnectionStateReceiverListener(Context context, OnConnectionStateReceiverListener
            onConnectionStateReceiverListener) {
        // The listener is stored before the receiver is registered, because
        // ConnectionStateReceiver calls it without a null check.
        this.onConnectionStateReceiverListener = onConnectionStateReceiverListener;
        connectionStateReceiver = new ConnectionStateReceiver();

        addReceiver(context, connectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);
    }

    //关闭广播---连接状态
    public void closeConnectionStateReceiver(Context context) {
        if (connectionStateReceiver != null) {
            context.unregisterReceiver(connectionStateReceiver);
        }
    }

    /**
     * @param onErrorConnectStatusListener -------- 异常监听
     */
    public void setOnErrorConnectStatusListener(Context context, OnErrorConnectStatusListener
            onErrorConnectStatusListener) {
        // As with the connection-state listener, the listener is set before registration because
        // ErrorConnectStatusReceiver calls it without a null check.
        this.onErrorConnectStatusListener = onErrorConnectStatusListener;
        errorConnectStatusReceiver = new ErrorConnectStatusReceiver();
        addReceiver(context, errorConnectStatusReceiver, DeviceService.ACTION_ERROR);
    }

    //关闭广播---异常状态
    public void closeErrorConnectStatusReceiver(Context context) {
        if (errorConnectStatusReceiver != null) {
            context.unregisterReceiver(errorConnectStatusReceiver);
        }
    }

    /**
     * Callback type that receives the device command interface.
     */
    public interface OnServiceConnectedListener {
        void onServiceConnected(IDeviceCommand device);
    }

    /**
     * Exactly one of the two methods runs per services broadcast, chosen by whether the converted
     * list is empty.
     */
    public interface OnServicesDiscoveredReceiverListener {
        void onServiceFound(List<BluetoothGattService> serviceList);

        void onNoServiceFound();
    }

    public interface OnCharacteristicChangedReceiverListener {
        /**
         * value is the text that Util.getAsciiValue derives from the characteristic, not the raw
         * byte array.
         */
        void onCharacteristicChange(BluetoothGattCharacteristic characteristic, String value);
    }

    public interface OnDeviceDiscoveredListener {
        void onDeviceDiscovered(BluetoothDevice device);
    }

    public interface OnConnectionStateReceiverListener {
        /**
         * ble_state is a BluetoothProfile connection state, and it falls back to
         * STATE_DISCONNECTED when the broadcast carries none.
         */
        void onConnectionStateReceive(int ble_state, boolean isSameDevice);
    }

    /**
     * --------- 异常状态
     */
    public interface OnErrorConnectStatusListener {
        /**
         * error_code is 0 when the extra is absent. msg and device_address are null when their
         * extras are absent.
         */
        void onErrorConnectStatusReceive(int error_code, String msg, String device_address);
    }

    /**
     * The base class unpacks the broadcast and passes in the BluetoothDevice. This subclass logs
     * the address and forwards the device only if a listener is set.
     */
    private class DeviceDiscoveredReceiver extends DeviceDiscoveredRecevier {
        @Override
        public void onDeviceDiscovered(BluetoothDevice device) {
            Util.showPrintMsg("DeviceDiscoveredReceiver address = " + device.getAddress());
            if (onDeviceDiscoveredListener != null) {
                onDeviceDiscoveredListener.onDeviceDiscovered(device);
            }
        }
    }

    public class ConnectionStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing state extra reads as disconnected, and a missing same-device flag as false.
            int ble_state = intent.getIntExtra(DeviceService.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            boolean isSameDevice = intent.getBooleanExtra(DeviceService.EXTRA_IS_SAME_DEVICE, false);
            onConnectionStateReceiverListener.onConnectionStateReceive(ble_state, isSameDevice);

        }
    }

    public class ErrorConnectStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String error_msg = intent.getStringExtra(DeviceService.EXTRA_ERROR_MESSAGE);
            // A missing code reads as 0, so the listener cannot tell a code of 0 apart from an
            // absent one.
            int error_status = intent.getIntExtra(DeviceService.EXTRA_ERROR_CODE, 0);
            String device_address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
            onErrorConnectStatusListener.onErrorConnectStatusReceive(error_status, error_msg, device_address);
        }
    }

    private class ServicesDiscoveredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra holds a serialized list of BTServiceProfile. The cast is unchecked, and
            // BTServiceProfile.getServiceList converts the list into BluetoothGattService objects.
            ArrayList<BTServiceProfile> serviceProfileList = (ArrayList<BTServiceProfile>) intent.getSerializableExtra(DeviceService.EXTRA_SERVICES);

            List<BluetoothGattService> serviceList = BTServiceProfile.getServiceList(serviceProfileList);
            Util.showPrintMsg("serviceList.size()=" + serviceList.size());

            // For example, a device that reports three services leads to onServiceFound with a
            // list of size 3, while an empty list leads to onNoServiceFound. Neither is called
            // when no listener is set.
            if (serviceList.size() != 0) {
                if (onServicesDiscoveredReceiverListener != null) {
                    onServicesDiscoveredReceiverListener.onServiceFound(serviceList);
                }
            } else {
                if (onServicesDiscoveredReceiverListener != null) {
                    onServicesDiscoveredReceiverListener.onNoServiceFound();
                }
            }
        }
    }

    /**
     * The base class unpacks the broadcast into address, service, characteristic, raw bytes and
     * status. Only the characteristic is used here, and the delivered text is rebuilt from it
     * rather than taken from chValue.
     */
    public class CharacteristicChangedReceiver extends CharacteristicReceiver {
        @Override
        public void onCharacteristic(String deviceAddress, BluetoothGattService service, BluetoothGattCharacteristic characteristic, byte[] chValue, int status) {
            String value = Util.getAsciiValue(characteristic);
            Util.showPrintMsg("value=" + value);
            if (onCharacteristicChangedReceiverListener != null) {
                onCharacteristicChangedReceiverListener.onCharacteristicChange(characteristic, value);
            }
        }

    }

}
