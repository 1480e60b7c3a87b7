// Stand-in for the inuker BLE client library (com.inuker.bluetooth.library): its logger.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    public static void v(String msg) {
        Log.v("BluetoothClient", msg);
    }
}
