/*
 * getClient creates the BluetoothClient on its first call, using the DemoApplication instance as
 * context. Every later call returns that same object.
 */
package com.example.hlkradartool.data;

import com.example.hlkradartool.activity.DemoApplication;
import com.inuker.bluetooth.library.BluetoothClient;

/**
 * The app's one BluetoothClient, made on first use.
 */
public class ClientManager {

    private static BluetoothClient mClient;

    public static BluetoothClient getClient() {
        if (mClient == null) {
            mClient = new BluetoothClient(DemoApplication.getInstance());
        }
        return mClient;
    }
}
