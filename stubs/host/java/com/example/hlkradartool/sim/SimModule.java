/*
 * Stand-in for one radar module's Bluetooth side (not a test): advertising, GATT clients, and the
 * hand-over of written bytes to its firmware logic (ModuleLogic) and of its answers back as
 * notifications. Made and driven by RadarSim; all calls on the main looper.
 */
package com.example.hlkradartool.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SimModule {
    private static final UUID CCC = uuid("2902");

    public final String name, mac;
    public final int rssi;
    public final ModuleLogic logic;
    public final BluetoothDevice device;
    /** false: connect attempts fail (GATT error 133), as for a module switched off or out of range. */
    public boolean reachable = true;

    private final UUID service, notify, write;
    private final List<Client> clients = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    SimModule(ModuleLogic.Model model, String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        logic = new ModuleLogic(model);
        boolean ld2450 = model == ModuleLogic.Model.LD2450;
        service = uuid(ld2450 ? "ae30" : "fff0");
        notify = uuid(ld2450 ? "ae02" : "fff1");
        write = uuid(ld2450 ? "ae01" : "fff2");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public boolean isConnected() {
        return !clients.isEmpty();
    }

    /** Ends every GATT link to this module (each client gets DISCONNECTED). */
    public void dropLink() {
        for (Client c : new ArrayList<>(clients)) {
            clients.remove(c);
            shadowOf(c.gatt).notifyDisconnection(mac);
        }
    }

    /** Pushes the logic's current report frame (if any) to every notifying client. */
    public void pushReport() {
        byte[] report = logic.report();
        if (report != null) {
            for (Client c : clients) c.notify(report);
        }
    }

    /** Advertising record: flags, complete name, manufacturer data = major (2 LE), minor (4 LE), flags (bit 0: upgrade mode). */
    byte[] scanRecord() {
        String[] v = logic.version.split("\\.");
        int major = Integer.parseInt(v[0]) << 8 | Integer.parseInt(v[1], 16);
        long minor = Long.parseLong(v[2], 16);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 1, 6, (byte) (n.length + 1), 9});
        out.writeBytes(n);
        out.writeBytes(new byte[]{8, (byte) 0xFF, (byte) major, (byte) (major >> 8), (byte) minor, (byte) (minor >> 8),
                (byte) (minor >> 16), (byte) (minor >> 24), (byte) (logic.upgradeMode ? 1 : 0)});
        return out.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        s.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(n);
        Client c = new Client(gatt, shadowOf(gatt).getGattCallback(), n);
        shadowOf(gatt).setGattCallback(c);
        main.postDelayed(() -> {
            if (shadowOf(gatt).isClosed()) return;
            if (reachable) {
                clients.add(c);
                shadowOf(gatt).notifyConnection(mac);
            } else {
                c.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, 100);
    }

    private void received(Client from, byte[] bytes) {
        if (!clients.contains(from)) return;
        for (byte[] ack : logic.receive(bytes)) from.notify(ack);
        if (logic.dropLink) {
            logic.dropLink = false;
            main.post(this::dropLink);
        }
    }

    /** One GATT client's link: stands between Robolectric's BluetoothGatt and the app's callback. */
    private class Client extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notifier;
        boolean notifying;

        Client(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notifier) {
            this.gatt = gatt;
            this.app = app;
            this.notifier = notifier;
        }

        /** Callbacks reach the app later on the main looper, and not at all once it closed the gatt. */
        private void later(Runnable r) {
            // Because callbacks are posted here, the app always gets them on the main looper. On
            // Android, BluetoothGatt calls them on a binder thread unless connectGatt was given a
            // Handler.
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) r.run();
            });
        }

        void notify(byte[] value) {
            later(() -> {
                if (!notifying || !clients.contains(this)) return;
                notifier.setValue(value);
                app.onCharacteristicChanged(gatt, notifier, value);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) clients.remove(this);
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCC)) notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(write)) received(this, value);
        }
    }
}
