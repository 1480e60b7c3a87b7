/*
 * Simulated radar modules on Robolectric's Bluetooth (stand-in for the real modules; not a test).
 *
 *   RadarSim.start()           switches the adapter on and installs four modules (each the adapter's own
 *                              BluetoothDevice for its MAC, named):
 *                                HLK-LD2410B_1A2B 02:00:00:00:1A:2B   HLK-LD2412_3C4D 02:00:00:00:3C:4D
 *                                HLK-LD2411_5E6F  02:00:00:00:5E:6F   HLK-LD2450_7A8B 02:00:00:00:7A:8B
 *   RadarSim.module("HLK-LD2412") the module whose name starts so: name, mac, rssi, device, logic (ModuleLogic:
 *                              parameters, `received` command frames, engineering, upgradeMode, version ...),
 *                              dropLink(), pushReport(), isConnected(), reachable (false: connects fail, 133)
 *   RadarSim.stop()            drops every link and stops advertising and reports.
 *
 * Modules not linked advertise every 500 ms of main-looper time to each BluetoothAdapter.LeScanCallback
 * registered (scan record: see SimModule.scanRecord). connectGatt links after 100 ms; GATT callbacks reach
 * the app on the main looper; notifications flow once the client wrote the 0x2902 descriptor. Each write
 * on the write characteristic goes to ModuleLogic.receive and its ACKs come back as notifications; after a
 * restart (A3) or upgrade mode (C0 01) the module drops every link. LD2410B and LD2412 push logic.report()
 * every 200 ms; the LD2411 only on pushReport(). The tasks repeat on the main looper: use idle()/idleFor(),
 * never runToEndOfTasks().
 */
package com.example.hlkradartool.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class RadarSim {
    private static final List<SimModule> modules = new ArrayList<>();
    private static Handler main;

    private static final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            List<BluetoothAdapter.LeScanCallback> scans;
            try {
                scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
            } catch (ConcurrentModificationException e) {
                scans = new ArrayList<>();
            }
            for (SimModule m : modules) {
                if (m.isConnected() || !adapter.isEnabled()) continue;
                for (BluetoothAdapter.LeScanCallback scan : scans) scan.onLeScan(m.device, m.rssi, m.scanRecord());
            }
            main.postDelayed(this, 500);
        }
    };

    private static final Runnable report = new Runnable() {
        @Override
        public void run() {
            for (SimModule m : modules) {
                if (m.logic.model == ModuleLogic.Model.LD2410B || m.logic.model == ModuleLogic.Model.LD2412) m.pushReport();
            }
            main.postDelayed(this, 200);
        }
    };

    public static void start() {
        if (main != null) {
            main.removeCallbacks(advertise);
            main.removeCallbacks(report);
        }
        modules.clear();
        main = new Handler(Looper.getMainLooper());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        modules.add(new SimModule(ModuleLogic.Model.LD2410B, "HLK-LD2410B_1A2B", "02:00:00:00:1A:2B", -48));
        modules.add(new SimModule(ModuleLogic.Model.LD2412, "HLK-LD2412_3C4D", "02:00:00:00:3C:4D", -56));
        modules.add(new SimModule(ModuleLogic.Model.LD2411, "HLK-LD2411_5E6F", "02:00:00:00:5E:6F", -63));
        modules.add(new SimModule(ModuleLogic.Model.LD2450, "HLK-LD2450_7A8B", "02:00:00:00:7A:8B", -71));
        main.post(advertise);
        main.post(report);
    }

    public static SimModule module(String namePrefix) {
        for (SimModule m : modules) {
            if (m.name.startsWith(namePrefix)) return m;
        }
        throw new IllegalArgumentException("no simulated module " + namePrefix);
    }

    public static void stop() {
        if (main != null) {
            main.removeCallbacks(advertise);
            main.removeCallbacks(report);
        }
        for (SimModule m : modules) m.dropLink();
        modules.clear();
    }
}
