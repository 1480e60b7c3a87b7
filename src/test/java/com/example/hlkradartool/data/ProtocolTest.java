/*
 * Feeds hex frames into DemoApplication.parseByData and parseByData2412 for one MAC, then checks
 * the DeviceState for that MAC and the ReceiveInfo events posted, in order. Frames are split
 * across calls and come after junk bytes. Each frame is a 4-byte head, a little-endian length, the
 * body and a 4-byte tail, as ModuleLogic builds them. A last test compares CreateControlData's
 * command strings with literal frames.
 */
package com.example.hlkradartool.data;

import static org.junit.Assert.assertEquals;

import com.example.hlkradartool.Harness;
import com.example.hlkradartool.activity.DemoApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Received frames -> DeviceState + ReceiveInfo, and the command frames the app builds. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final List<String> posted = new ArrayList<>();
    private DemoApplication app;
    private DeviceState state;

    @Subscribe
    public void onReceive(ReceiveInfo r) {
        // Each event becomes "mac code param flag"; an empty param leaves two spaces, as in "0
        // true".
        posted.add(r.getStrMac() + " " + r.getICode() + " " + r.getStrParam() + " " + r.getBlParam());
    }

    @Before
    public void setUp() {
        Harness.fresh();
        app = (DemoApplication) RuntimeEnvironment.getApplication();
        // Fetched before any frame is parsed; the assertions read this same object afterwards.
        state = DataAnalysisHelper.Companion.getInstance(app).getDeviceStateByMAC(MAC);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this the subscriber would stay on the process-wide default bus.
        EventBus.getDefault().unregister(this);
    }

    private void assertPosted(String... expected) {
        List<String> want = new ArrayList<>();
        for (String e : expected) want.add(MAC + " " + e);
        // The whole list is compared in order, so an event that is missing, extra or out of place
        // fails.
        assertEquals(want, posted);
    }

    @Test
    public void ld2410And2411FramesFillStateWholeSplitAndAfterNoise() {
        // The length 1C00 is 28 body bytes: 6101 and status 0000, AA, gate count 08, max moving
        // gate 08, max still gate 06, nine moving and nine still sensitivities, then hold time
        // 0500, which is 5.
        String read = "FDFCFBFA1C0061010000AA080806" + "3232281E140F0F0F0F" + "000028281E1E141414" + "0500" + "04030201";
        // "00FDFC" is junk ending in half a head, and the frame is cut after 15 bytes, so the
        // parser has to resync and keep the partial frame.
        app.parseByData(MAC, "00FDFC" + read.substring(0, 30));
        // The second piece finishes the read answer and adds a type-01 report: target 03,
        // detection distance FA00 (250), gate energies 0A 14 1E and 05 06 07 leading the lists,
        // light 64 (100).
        app.parseByData(MAC, read.substring(30) + "F4F3F2F1170001AA0378003C960028FA0002020A141E05060764015500F8F7F6F5");
        assertEquals(Arrays.asList(8, 6, 5), Arrays.asList(state.getISportDoorNum(), state.getIStaticDoorNum(), state.getIKeepTime()));
        assertEquals(Arrays.asList(50, 50, 40, 30, 20, 15, 15, 15, 15), state.getSportDoorSPLList());
        assertEquals(Arrays.asList(0, 0, 40, 40, 30, 30, 20, 20, 20), state.getStaticDoorSPLList());
        assertEquals(Arrays.asList(true, 3, 250, 100), Arrays.asList(state.isProjectEnable(), state.getIPushTargetState(),
                state.getIPushSearchLength(), state.getPhotosensitive()));
        assertEquals(Arrays.asList(10, 20, 30), state.getPushSportCapacityListByProject());
        assertEquals(Arrays.asList(5, 6, 7), state.getPushStatiCapacityListByProject());

        // A type-02 report, then answers to A0, AB, AE, 60, C5 and C4 (the 60 and C4 answers carry
        // status 0100), then a type-03 report.
        app.parseByData(MAC, "F4F3F2F10D0002AA0000000000000000005500F8F7F6F5"
                + "FDFCFBFA0C00A0010000010004021125022304030201" + "FDFCFBFA0600AB010000010004030201"
                + "FDFCFBFA0700AE01000001500104030201" + "FDFCFBFA04006001010004030201"
                + "FDFCFBFA0800C50100003C001E0004030201" + "FDFCFBFA0400C401010004030201"
                + "F4F3F2F1050003AA015500F8F7F6F5");
        // The type-02 report turns the per-gate mode off and empties the lists that the type-01
        // report filled.
        assertEquals(Arrays.asList(false, 0, 0), Arrays.asList(state.isProjectEnable(), state.getIPushTargetState(),
                state.getPushSportCapacityListByProject().size()));
        // The A001 value 0100 04 02 11250223 gives "2.04.23022511": the 02 before the dot, the 04
        // after it, then the little-endian 4-byte word in hex.
        assertEquals(Arrays.asList("2.04.23022511", "0100", 1, 80, "01"), Arrays.asList(state.getStrFirmwareVer(),
                state.getStrDoorDPI(), state.getPhotosensitiveState(), state.getPhotosensitiveThresholdValue(), state.getFrequent()));
        // C501 carries 3C00 then 1E00, so the upper limit is 60 and the lower 30.
        assertEquals(Arrays.asList(30, 60, false, true), Arrays.asList(state.getLowerLimit(), state.getUpperLimit(),
                state.getThresholdState(), state.getInitiativeThresholdState()));
        // One entry per frame in input order: answers with status 0 post code 2 and true, those
        // with status 0100 post code 1 and false, reports post code 0 with an empty param.
        assertPosted("2 6101 true", "0  true", "0  true", "2 A001 true", "2 AB01 true", "2 AE01 true", "1 6001 false",
                "2 C501 true", "1 C401 false", "0  true");
    }

    @Test
    public void ld2412FramesGoThroughParseByData2412() {
        // The body after 7301 0000 is CD02 (717), 1E00 (30), A901 (425), 1E00 (30), 0A00 (10): max
        // and min motion, max and min tiny motion, hold time.
        String read = "FDFCFBFA0E0073010000CD021E00A9011E000A0004030201";
        app.parseByData2412(MAC, "5555AA" + read.substring(0, 20));
        // After the answer comes "AAAA022C01", a report with type 02 and distance 2C01 (300) that
        // still lacks its closing 5555.
        app.parseByData2412(MAC, read.substring(20) + "AAAA022C01");
        // The leading 5555 closes that report, so its "0  true" entry falls between the two
        // answers.
        app.parseByData2412(MAC, "5555" + "FDFCFBFA0400FF01000004030201");
        assertEquals(Arrays.asList(30, 717, 30, 425, 10, 2, 300), Arrays.asList(state.getMinRangeMotion(), state.getMaxRangeMotion(),
                state.getMinTinyMotion(), state.getMaxTinyMotion(), state.getIKeepTime(), state.getType2412(), state.getDistance2412()));
        assertPosted("2 7301 true", "0  true", "1 FF01 true");
    }

    @Test
    public void commandFramesMatchTheProtocol() {
        // In the first frame, 6400 is followed by three pairs of a 2-byte word and a 4-byte value:
        // (0000, 3), (0001, 40), (0002, 30). Gate 0xFFFF passes through as FFFF0000, and
        // setThreshold(600, 300) is expected to carry 3C00 and 1E00, that is 60 and 30.
        assertEquals(Arrays.asList(
                "FDFCFBFA1400640000000300000001002800000002001E00000004030201", "FDFCFBFA140064000000FFFF000001003200000002003200000004030201",
                "FDFCFBFA1400600000000600000001000600000002002C01000004030201", "FDFCFBFA0500AD0001500104030201",
                "FDFCFBFA0400AD0002FF04030201", "FDFCFBFA0800A90048694C696E6B04030201", "FDFCFBFA0600C4003C001E0004030201",
                "FDFCFBFA0C006700CD021E00A9011E00FFFF04030201"),
                Arrays.asList(CreateControlData.Companion.setFromDoorSPL(3, 40, 30),
                        CreateControlData.Companion.setFromDoorSPL(0xFFFF, 50, 50),
                        CreateControlData.Companion.setFromDoorAndKeepTime(6, 300),
                        CreateControlData.Companion.setFrequent(1, 80, "01"),
                        CreateControlData.Companion.setPhotosensitive("02", 255),
                        CreateControlData.Companion.setCtrKeyByPwd("HiLink"),
                        CreateControlData.Companion.setThreshold(600, 300),
                        CreateControlData.Companion.setScopeTime2412(717, 30, 425, 30, 65535)));
    }
}
