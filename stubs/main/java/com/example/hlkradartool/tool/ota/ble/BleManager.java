// Stand-in for the OTA SDK demo's BleManager: one GATT link to the module being upgraded; connection
// changes go to the registered callbacks, the module's notifications to the data listener, both on the main thread.
package com.example.hlkradartool.tool.ota.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.hlkradartool.tool.ota.ble.interfaces.BleEventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@SuppressLint("MissingPermission")
public class BleManager {
    // data service, write and notify characteristics: 0xFFF0/FFF2/FFF1, the LD2450's 0xAE30/AE01/AE02
    private static final String[][] CHANNELS = {{"fff0", "fff2", "fff1"}, {"ae30", "ae01", "ae02"}};
    private static final UUID CCC = uuid("2902");
    private static final BleManager INSTANCE = new BleManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BleEventCallback> callbacks = new ArrayList<>();
    private Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private Consumer<byte[]> dataListener;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerBleEventCallback(BleEventCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterBleEventCallback(BleEventCallback callback) {
        callbacks.remove(callback);
    }

    public void setDataListener(Consumer<byte[]> listener) {
        dataListener = listener;
    }

    public void clearDataListener(Consumer<byte[]> listener) {
        if (dataListener == listener) dataListener = null;
    }

    public void connectBleDevice(BluetoothDevice device) {
        if (gatt != null) gatt.close();
        writer = null;
        report(device, BluetoothProfile.STATE_CONNECTING);
        gatt = device.connectGatt(context, false, new GattCallback());
    }

    public void disconnectBleDevice(BluetoothDevice device) {
        if (gatt == null || !gatt.getDevice().getAddress().equals(device.getAddress())) return;
        report(device, BluetoothProfile.STATE_DISCONNECTING);
        gatt.disconnect();
    }

    public boolean isConnected() {
        return writer != null;
    }

    /** Writes one frame to the module's write characteristic; false when there is no link. */
    public boolean writeData(byte[] data) {
        if (writer == null) return false;
        writer.setValue(data);
        return gatt.writeCharacteristic(writer);
    }

    private void report(BluetoothDevice device, int state) {
        main.post(() -> {
            for (BleEventCallback callback : new ArrayList<>(callbacks)) callback.onBleConnection(device, state);
        });
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                gatt = null;
                writer = null;
                report(g.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            for (String[] ids : CHANNELS) {
                BluetoothGattService service = g.getService(uuid(ids[0]));
                if (service == null || service.getCharacteristic(uuid(ids[1])) == null) continue;
                BluetoothGattCharacteristic notify = service.getCharacteristic(uuid(ids[2]));
                if (notify != null) {
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor ccc = notify.getDescriptor(CCC);
                    if (ccc != null) {
                        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(ccc);
                    }
                }
                writer = service.getCharacteristic(uuid(ids[1]));
                report(g.getDevice(), BluetoothProfile.STATE_CONNECTED);
                return;
            }
            g.disconnect();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value.clone();
            main.post(() -> {
                if (dataListener != null) dataListener.accept(data);
            });
        }
    }
}
