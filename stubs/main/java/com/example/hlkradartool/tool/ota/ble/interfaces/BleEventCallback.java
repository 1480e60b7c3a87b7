// Stand-in for the OTA SDK demo's BleEventCallback: Bluetooth events reported by BleManager.
package com.example.hlkradartool.tool.ota.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import com.example.hlkradartool.tool.ota.ble.model.BleScanInfo;

public abstract class BleEventCallback {
    public void onAdapterChange(boolean bEnabled) {
    }

    public void onBleConnection(BluetoothDevice device, int status) {
    }

    public void onDiscoveryBle(BluetoothDevice device, BleScanInfo bleScanInfo) {
    }

    public void onDiscoveryBleChange(boolean bStart) {
    }
}
