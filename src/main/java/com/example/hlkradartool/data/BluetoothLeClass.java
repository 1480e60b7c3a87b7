/*
 * The link is built as a chain of GATT callbacks. connect leads to onConnectionStateChange, and
 * discovery starts only when startGatService is called. onServicesDiscovered takes the first known
 * service and writes its notify descriptor. onDescriptorWrite then requests an MTU of 247, and
 * onMtuChanged reports the MTU result followed by onServiceDiscover. Writes go through writeData
 * to the write characteristic, a SendDataHelper is created for each discovery, and any pending
 * sends are stopped on every disconnect. isConnected and isManualDisconnect decide whether a
 * disconnect is retried or reported.
 */
package com.example.hlkradartool.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.example.hlkradartool.R;
import com.example.hlkradartool.util.Utils;

import java.util.UUID;

/**
 * One module's GATT link: connect, find the data service, switch its notifications on, then
 * report received data and writes to the listener. A connect that never comes up is tried again
 * (iAutoReConnectCount times at most 3); a link that was up and drops is reported at once.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeClass {

    // data service, notify and write characteristics: 0xFFF0/FFF1/FFF2, the LD2450's 0xAE30/AE02/AE01
    private static final UUID[][] CHANNELS = {{uuid("fff0"), uuid("fff1"), uuid("fff2")},
            {uuid("ae30"), uuid("ae02"), uuid("ae01")}};
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the module send notifications.
     */
    private static final UUID CLIENT_CONFIG = uuid("2902");
    /**
     * 247 is the MTU requested once the descriptor write completes. The result goes to
     * onChangeMTUListener whether or not the request succeeds.
     */
    private static final int MAX_RECONNECT = 3, MTU = 247;

    public interface OnBLEConnectStateListener {
        void onConnectting(String address);

        void onConnected(String address);

        void onDisconnect(String address, String strParam);

        void onServiceDiscover(String address);

        void OnCharacteristicRecv(String address, String strInfo);

        void OnCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status, String strInfo);

        void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status);

        void onChangeMTUListener(String address, Boolean isSucceed, int mtu);
    }

    /**
     * Counts retries across every connect made through this object. Nothing in this class resets
     * it to 0.
     */
    public int iAutoReConnectCount = 0;
    public SendDataHelper sendDataHelper;

    private final Context mContext;
    private final OnBLEConnectStateListener mListener;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private boolean isConnected = false, isManualDisconnect = false;

    public BluetoothLeClass(Context context, OnBLEConnectStateListener listener, BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mListener = listener;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * autoConnect is false, so this is one direct attempt. Its outcome arrives in
     * onConnectionStateChange.
     */
    public void connect(BluetoothDevice device) {
        mDevice = device;
        mListener.onConnectting(device.getAddress());
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void startGatService() {
        mGatt.discoverServices();
    }

    /**
     * The drop is marked as wanted first, so the disconnect callback neither retries nor reports
     * the lanya_yi_duankai text. With no link up, the gatt is closed and the drop reported here
     * directly, because a closed gatt sends no callback.
     */
    public void manualDisconnect() {
        isManualDisconnect = true;
        if (isConnected) {
            mGatt.disconnect();
        } else {
            mGatt.close();
            mListener.onDisconnect(mDevice.getAddress(), mContext.getString(R.string.bluetooch_disconnect));
        }
    }

    /**
     * Data is dropped without notice while no link is up or before discovery has found a write
     * characteristic. The result of each write comes back through onCharacteristicWrite.
     */
    void writeData(byte[] data) {
        if (isConnected && mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(data);
            mGatt.writeCharacteristic(mWriteCharacteristic);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                mListener.onConnected(address);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every drop closes this gatt and stops pending sends before the retry decision,
                // so a retry always starts from a new connectGatt.
                gatt.close();
                if (sendDataHelper != null) {
                    sendDataHelper.StopSend();
                }
                // A retry happens only while the link never came up. For example, if every attempt
                // fails, the count goes 1, 2, 3 and the fourth failed attempt is reported.
                if (!isConnected && !isManualDisconnect && iAutoReConnectCount < MAX_RECONNECT) {
                    iAutoReConnectCount++;
                    mGatt = mDevice.connectGatt(mContext, false, this);
                    return;
                }
                isConnected = false;
                mListener.onDisconnect(address, mContext.getString(isManualDisconnect
                        ? R.string.bluetooch_disconnect : R.string.lanya_yi_duankai));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The FFF0 set is tried before AE30. The first service found sets the write
            // characteristic and a new SendDataHelper, and no later set is looked at. If neither
            // service is present the chain stops here, and onServiceDiscover never fires.
            for (UUID[] ids : CHANNELS) {
                BluetoothGattService service = gatt.getService(ids[0]);
                if (service != null) {
                    BluetoothGattCharacteristic notify = service.getCharacteristic(ids[1]);
                    mWriteCharacteristic = service.getCharacteristic(ids[2]);
                    sendDataHelper = new SendDataHelper(BluetoothLeClass.this);
                    gatt.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Completing this write is what moves the chain on, because onDescriptorWrite
                    // then requests the MTU.
                    gatt.writeDescriptor(descriptor);
                    return;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            gatt.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mListener.onChangeMTUListener(gatt.getDevice().getAddress(), status == BluetoothGatt.GATT_SUCCESS, mtu);
            // onServiceDiscover is sent only here, after the descriptor write and the MTU
            // exchange, whatever their status.
            mListener.onServiceDiscover(gatt.getDevice().getAddress());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older Android versions call this form. It passes the characteristic's current value
            // to the newer form, so both paths report the same way.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mListener.OnCharacteristicRecv(gatt.getDevice().getAddress(), Utils.bytesToHexString(value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mListener.OnCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status,
                    Utils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mListener.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic, status);
        }
    };
}
