/*
 * Drives DemoApplication's Bluetooth calls against RadarSim modules and judges the results three
 * ways: the MessageInfo events collected from the default EventBus, the command frames a module
 * logged, and what Robolectric's shadows recorded. setUp resets the Harness, starts the modules
 * and hands the default adapter to initBLEClass before it registers, so each test sees only the
 * events posted from its own calls onward. SearchBLEDeviceInfo is also checked directly on
 * hand-written scan records.
 */
package com.example.hlkradartool.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.example.hlkradartool.Harness;
import com.example.hlkradartool.activity.DemoApplication;
import com.example.hlkradartool.sim.RadarSim;
import com.example.hlkradartool.sim.SimModule;
import com.example.hlkradartool.util.Utils;
import com.smartIPandeInfo.data.MessageInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth link (BluetoothLeClass, SendDataHelper, SearchBLEDeviceInfo) against the simulated modules. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Kept in posting order, and event() returns the earliest match.
     */
    private final List<MessageInfo> events = new ArrayList<>();
    private DemoApplication app;

    @Subscribe
    public void on(MessageInfo m) {
        events.add(m);
    }

    @Before
    public void setUp() {
        Harness.fresh();
        RadarSim.start();
        app = DemoApplication.getInstance();
        app.initBLEClass(BluetoothAdapter.getDefaultAdapter());
        EventBus.getDefault().register(this);
    }

    private MessageInfo event(int code, String mac, int param) {
        for (MessageInfo m : events) {
            // The parameter is compared only when the code is 0, so event(0, mac, 3) needs
            // parameter 3 while event(24576, mac, 0) accepts any parameter.
            if (m.getICode() == code && m.getStrMac().equals(mac) && (code != 0 || m.getIParam() == param)) return m;
        }
        return null;
    }

    @Test
    public void scanRecordGivesVersionDeviceTypeAndUpgradeFlag() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:01");
        // A record with no version block; the assertion below joins its version text with no
        // space, so it holds only if that text is empty.
        SearchBLEDeviceInfo old = new SearchBLEDeviceInfo(d, -40, "0201060000");
        SearchBLEDeviceInfo ver = new SearchBLEDeviceInfo(d, -40, "02010607FF0402112502230000");
        // This record also has to yield the upgrade flag and the control password "HiLink".
        SearchBLEDeviceInfo upg = new SearchBLEDeviceInfo(d, -40, "03090000" + "08FF010167452301010000");
        assertEquals(BleDevType.No_Receive_Old + " false", old.getNowBleDevType() + "" + old.getStrVerInfo() + " " + old.isAllowUpgrade());
        assertEquals(BleDevType.Haved_Ver_No_CheckPwd_No_Upgrade_Haved_SPI + " 2.04.23022511 false",
                ver.getNowBleDevType() + " " + ver.getStrVerInfo() + " " + ver.isAllowUpgrade());
        assertEquals(BleDevType.Haved_Ver_Haved_CheckPwd_Haved_Upgrade_Haved_SPI + " 1.01.01234567 true HiLink",
                upg.getNowBleDevType() + " " + upg.getStrVerInfo() + " " + upg.isAllowUpgrade() + " " + upg.getStrCtrPwd());
    }

    @Test
    public void answeredCommandIsWrittenOnceAndUpgradeModeDropsLinkAndAdvertisesFlag() {
        SimModule m = RadarSim.module("HLK-LD2410B");
        app.startConnectBLEDev(m.device);
        // Connect, then wait up to 2000 for the code-0, parameter-2 event for this MAC before
        // writing anything.
        Harness.idleUntil(() -> event(0, m.mac, 2) != null, 2000);
        app.startSendDataByBLE(m.mac, "FDFCFBFA0200A00004030201", true);
        Harness.idle(3000);
        // The module logs every whole command frame it gets, so exactly one frame holding A000
        // means the command was written once and not repeated.
        assertEquals(1, m.logic.received.stream().filter(f -> f.contains("A000")).count());
        // The version in the module's answer has to end up in the DeviceState kept for this MAC.
        assertEquals(m.logic.version, DataAnalysisHelper.Companion.getInstance(app).getDeviceStateByMAC(m.mac).getStrFirmwareVer());

        // A C000 frame with value 0100: ModuleLogic answers it, enters upgrade mode and sets
        // dropLink, so the link should go down.
        app.startSendDataByBLE(m.mac, "FDFCFBFA0400C000010004030201", true);
        Harness.idleUntil(() -> event(0, m.mac, 3) != null, 2000);
        assertFalse(m.isConnected());
        app.startScanBLEDev();
        // Rescan and wait up to 6000 for this module's code-24576 event; its parameter goes in as
        // the signal value and its byte array as the hex scan record.
        Harness.idleUntil(() -> event(24576, m.mac, 0) != null, 6000);
        MessageInfo scan = event(24576, m.mac, 0);
        assertTrue(new SearchBLEDeviceInfo(m.device, scan.getIParam(), Utils.bytesToHexString(scan.getByteArray())).isAllowUpgrade());
    }

    @Test
    public void connectThatNeverComesUpIsTriedFourTimesThenReported() {
        SimModule m = RadarSim.module("HLK-LD2412");
        // With the module unreachable, no connection attempt ever comes up.
        m.reachable = false;
        app.startConnectBLEDev(m.device);
        Harness.idleUntil(() -> event(0, m.mac, 3) != null, 2000);
        // Each attempt leaves one BluetoothGatt in the device's shadow, so four entries mean four
        // tries before the code-0, parameter-3 event.
        assertEquals(4, shadowOf(m.device).getBluetoothGatts().size());
        assertEquals(null, app.getBleDevLeClass(m.mac));
    }
}
