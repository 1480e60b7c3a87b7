// Stand-in for the inuker BLE client library (com.inuker.bluetooth.library): one GATT client link per
// MAC on android.bluetooth. connect follows the options' retries and timeouts and answers with the
// discovered services; write answers when the write completes; answers come on the main thread.
package com.inuker.bluetooth.library;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** BluetoothProfile state of this client's link to mac (2 = connected). */
    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link == null ? BluetoothProfile.STATE_DISCONNECTED : link.state;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        disconnect(mac);
        Link link = new Link(mac, options, response);
        links.put(mac, link);
        link.open();
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Link link = links.get(mac);
        BluetoothGattService s = link == null || link.state != BluetoothProfile.STATE_CONNECTED ? null : link.gatt.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(character);
        if (c != null) {
            link.writeResponse = response;
            c.setValue(value);
            // While an earlier write on this link is still pending, Android refuses the new one
            // and this stub answers REQUEST_FAILED; the inuker library queues its requests and
            // runs them one after another instead.
            if (link.gatt.writeCharacteristic(c)) return;
            link.writeResponse = null;
        }
        main.post(() -> response.onResponse(Code.REQUEST_FAILED));
    }

    public void disconnect(String mac) {
        Link link = links.remove(mac);
        if (link != null) {
            link.close();
        }
    }

    private class Link extends BluetoothGattCallback {
        final String mac;
        final BleConnectOptions options;
        BleConnectResponse connectResponse;
        BleWriteResponse writeResponse;
        BluetoothGatt gatt;
        int state, connectTries, discoverTries;
        final Runnable timeout = this::onTimeout;

        Link(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            connectResponse = response;
        }

        void open() {
            state = BluetoothProfile.STATE_CONNECTING;
            gatt = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac)
                    .connectGatt(context, false, this);
            main.postDelayed(timeout, options.connectTimeout);
        }

        void discover() {
            gatt.discoverServices();
            main.postDelayed(timeout, options.serviceDiscoverTimeout);
        }

        void close() {
            main.removeCallbacks(timeout);
            state = BluetoothProfile.STATE_DISCONNECTED;
            gatt.disconnect();
            gatt.close();
        }

        void onTimeout() {
            if (state == BluetoothProfile.STATE_CONNECTED && discoverTries++ < options.serviceDiscoverRetry) {
                discover();
            } else if (state != BluetoothProfile.STATE_CONNECTED && connectTries++ < options.connectRetry) {
                gatt.close();
                open();
            } else {
                finish(Code.REQUEST_TIMEDOUT, null);
            }
        }

        void finish(int code, BleGattProfile profile) {
            main.removeCallbacks(timeout);
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (code != Code.REQUEST_SUCCESS) {
                disconnect(mac);
            }
            response.onResponse(code, profile);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (g != gatt || links.get(mac) != this) return;
                main.removeCallbacks(timeout);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state = BluetoothProfile.STATE_CONNECTED;
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    g.close();
                    if (connectResponse == null) {
                        links.remove(mac);
                    } else if (connectTries++ < options.connectRetry) {
                        open();
                    } else {
                        finish(Code.REQUEST_FAILED, null);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt || connectResponse == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    finish(Code.REQUEST_SUCCESS, new BleGattProfile(g.getServices()));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                BleWriteResponse response = writeResponse;
                writeResponse = null;
                if (response != null) {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? Code.REQUEST_SUCCESS : Code.REQUEST_FAILED);
                }
            });
        }
    }
}
