/*
 * Relays Bluetooth adapter state changes as the app's own broadcast: the constructor takes the
 * adapter from BluetoothManager and registers a receiver on the given context that resends each
 * change.
 */
package com.example.hlkradartool.permissions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Bluetooth adapter and rebroadcasts each on/off change as Intent
 * "GPSWIFIBLEListening" with "Listening" = "BLUETOOTH"; receivers read mBluetoothAdapter's state.
 */
public class GPSWIFIBLEListening {
    public BluetoothAdapter mBluetoothAdapter;

    public GPSWIFIBLEListening(final Context context) {
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // ACTION_STATE_CHANGED also fires for the turning-on and turning-off steps, so one
                // toggle produces more than one rebroadcast.
                context.sendBroadcast(new Intent("GPSWIFIBLEListening").putExtra("Listening", "BLUETOOTH"));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
