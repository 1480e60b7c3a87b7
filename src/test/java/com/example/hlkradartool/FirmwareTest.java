/*
 * Exercises the firmware screens against simulated modules from RadarSim and firmware served by
 * FirmwareServer, waiting with idleUntil for each expected state. Rows are read by binding
 * RecyclerView holders directly and turned into short strings, so a whole list is compared in one
 * assertion. Update runs are judged by the final log, by every row state seen while they ran, and
 * by the simulated module's received frames, version and upgrade flag.
 */
package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.activity.BLEListActivity;
import com.example.hlkradartool.activity.DemoApplication;
import com.example.hlkradartool.activity.NewOTAInfoActivity;
import com.example.hlkradartool.activity.OTAInfoActivity;
import com.example.hlkradartool.activity.VersionInfoActivity;
import com.example.hlkradartool.host.FirmwareServer;
import com.example.hlkradartool.sim.ModuleLogic;
import com.example.hlkradartool.sim.RadarSim;
import com.example.hlkradartool.tool.ota.ble.BleManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firmware lists and details, firmware update, OTA screen (simulated modules + FirmwareServer). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /** Waits that include a real HTTP round trip (a cold JVM under load may need seconds). */
    private static final int HTTP = 20000;

    /**
     * Waiting for peekNextStartedActivity first ensures the click has requested a new screen
     * before next is asked for it.
     */
    private static Activity tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return next(a);
    }

    /**
     * Creating and binding a holder directly reads any position without layout or scrolling;
     * clicks on its views reach the listeners the adapter set while binding.
     */
    private static View bind(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The Robolectric shadow reports which drawable resource the image was created from, which the
     * row helpers compare with R.drawable ids.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A firmware list row: a header's title, or the version ("*" = marked current, "+" = selected). */
    private static String listRow(RecyclerView rv, int position) {
        // Concatenation binds tighter than ?:, so markers follow only a version: a current,
        // selected "Version: 1.02.23022117" becomes "1.02.23022117*+", a header just "Formal
        // version".
        View r = bind(rv, position);
        return shown(r, R.id.rlTitle) ? text(r, R.id.tvTitle) : text(r, R.id.tvVersion).replace("Version: ", "")
                + (shown(r, R.id.tvPresent) ? "*" : "") + (image(r, R.id.imgSelect) == R.drawable.img_xuanzhon ? "+" : "");
    }

    /** An update log row: its text and state (progress, doing, ok or failed). */
    private static String logRow(RecyclerView rv, int position) {
        View r = bind(rv, position);
        // Checks run in order: visible progress text such as "45%", then the waiting spinner as
        // "...", then the result icon; an unknown icon gives "?".
        return text(r, R.id.text1) + " " + (shown(r, R.id.tvProgress) ? text(r, R.id.tvProgress) : shown(r, R.id.imageViewWait)
                ? "..." : image(r, R.id.imageView1) == R.drawable.success ? "ok" : image(r, R.id.imageView1) == R.drawable.fail ? "failed" : "?");
    }

    private static String all(RecyclerView rv, BiFunction<RecyclerView, Integer, String> row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(row.apply(rv, i));
        return String.join("|", out);
    }

    /** Every state a log row passes through while the update runs. */
    private static List<String> watch(RecyclerView rv) {
        List<String> seen = new ArrayList<>();
        // Registered before the run starts, the observer keeps transient states the final list no
        // longer shows, such as percentages; only the first row of each changed or inserted range
        // is read.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                seen.add(logRow(rv, start));
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                seen.add(logRow(rv, start));
            }
        });
        return seen;
    }

    private static boolean progressed(List<String> seen, String row) {
        // The regex accepts 1% to 99% only, so the row must show an intermediate value and also
        // reach 100%; jumping straight to 100% fails. The row text is used as a regex.
        return seen.stream().anyMatch(s -> s.matches(row + " [1-9][0-9]?%")) && seen.contains(row + " 100%");
    }

    private static String dialogText() {
        // Gives an empty string while no dialog is shown, so waiting for a non-empty result waits
        // for a visible message.
        TextView msg = dialog() == null || !dialog().isShowing() ? null : dialog().findViewById(R.id.dialog_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    /** The BLE event callbacks that BleManager holds (the OTA screens' and their presenters'). */
    private static List<?> bleCallbacks() throws ReflectiveOperationException {
        // The private field is read by reflection; the tests expect it empty after the update
        // screens close.
        Field callbacks = BleManager.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        return (List<?>) callbacks.get(BleManager.getInstance());
    }

    private static void grantStorage() {
        // Both storage permissions are granted on the application's shadow before any update
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void firmwareListsPerModelMarkTheCurrentVersionAndOpenDetails() {
        startToList();
        // Per model: the name, the views tapped in turn from the device screen to reach its
        // firmware list, the formal versions with "*" on the current one, and the long-term
        // versions.
        Object[][] models = {
                {"HLK-LD2410B", new int[]{R.id.llSetMove, R.id.llVersion}, "2.04.23112811|2.04.23022511*", "2.05.24010512|2.04.23022511*"},
                {"HLK-LD2412", new int[]{R.id.tvSet, R.id.llVersion}, "1.26.23100821|1.24.23041015*", "1.26.24011522"},
                {"HLK-LD2411", new int[]{R.id.rlVersion}, "1.01.23090118|1.00.23031516*", "1.02.24011019"},
                {"HLK-LD2450", new int[0], "1.03.23110923|1.02.23022117*", "1.03.24012024"}};
        Activity list = null;
        for (Object[] m : models) {
            // Every opened screen is kept so all can be closed newest first after each model.
            List<Activity> opened = new ArrayList<>(Arrays.asList(openDevice((String) m[0])));
            for (int id : (int[]) m[1]) opened.add(tap(opened.get(opened.size() - 1), id));
            list = opened.get(opened.size() - 1);
            RecyclerView rv = list.findViewById(R.id.rvVersionInfo);
            String expected = "Formal version|" + m[2] + "|Long-term version|" + m[3];
            // The list comes over HTTP, hence the longer wait.
            idleUntil(() -> all(rv, FirmwareTest::listRow).equals(expected), HTTP);
            assertEquals(m[0].equals("HLK-LD2450"), list.findViewById(R.id.hint_2450).isShown());
            // HLK-LD2450 comes last; its list stays open for the rest of the test.
            if (m[0].equals("HLK-LD2450")) break;
            for (int i = opened.size() - 1; i >= 0; i--) close(opened.get(i));
        }
        RecyclerView rv = list.findViewById(R.id.rvVersionInfo);
        // With nothing chosen, start only toasts and opens nothing.
        list.findViewById(R.id.btnStart).performClick();
        assertEquals("Please choose a version", latestToast());
        assertNull(shadowOf(list).peekNextStartedActivity());
        // Choosing row 1 and then row 2 leaves only row 2 marked, so selection is single.
        bind(rv, 1).findViewById(R.id.llParent).performClick();
        bind(rv, 2).findViewById(R.id.llParent).performClick();
        assertEquals("Formal version|1.03.23110923|1.02.23022117*+|Long-term version|1.03.24012024", all(rv, FirmwareTest::listRow));

        // More on row 1 opens details for 1.03.23110923, not for the chosen row.
        bind(rv, 1).findViewById(R.id.tvMore).performClick();
        Activity info = next(list);
        assertTrue(info instanceof VersionInfoActivity);
        assertEquals(Arrays.asList("Back", "Firmware details", "Device ID: 02:00:00:00:7A:8B", "Firmware version: 1.03.23110923",
                "Firmware size: 0.01MB", "Formal release\nSmoother tracks"), texts(info));
    }

    @Test
    public void newestFirmwareCheckOpensAnUpdateThatEndsWithTheNewVersion() throws Exception {
        grantStorage();
        startToList();
        ModuleLogic module = RadarSim.module("HLK-LD2410B").logic;
        Activity params = tap(openDevice("HLK-LD2410B"), R.id.llSetMove);
        // Waits until the module has received this frame, then 500 ms more, before tapping
        // rlExperience.
        idleUntil(() -> module.received.contains("FDFCFBFA0200A00004030201"), 5000);
        idle(500);
        params.findViewById(R.id.rlExperience).performClick();
        // The newest-version dialog depends on the catalogue fetch, so it gets the HTTP wait.
        idleUntil(() -> !dialogText().isEmpty(), HTTP);
        assertEquals("Version: 2.05.24010512\nSize: 0.01MB\nNotes: Long-term build&Lower power in idle", dialogText());
        clickDialogButton(R.id.confirm_btn);
        NewOTAInfoActivity ota = (NewOTAInfoActivity) next(params);
        idleUntil(() -> texts(ota).contains("Newest version: V 2.05.24010512"), HTTP);
        assertTrue(texts(ota).containsAll(Arrays.asList("Device ID: 02:00:00:00:1A:2B", "Current version: V 2.04.23022511",
                "Firmware size: 0.01MB")));
        RecyclerView log = ota.findViewById(R.id.recyclerView);
        View start = ota.findViewById(R.id.btnStart);
        // Watching starts before the click so intermediate row states are recorded.
        List<String> seen = watch(log);
        start.performClick();
        // The button stays disabled for the run and is enabled again once the completion dialog is
        // up.
        assertFalse(start.isEnabled());
        idleUntil(() -> dialogText().equals("Upgrade complete. Back to the device list?"), 60000);
        assertEquals("Preparing the firmware ok|Firmware downloaded ok|Entering upgrade mode ok|Preparing the check ok|Check passed ok"
                + "|Upgrade succeeded ok|Leaving upgrade mode ok|Upgrade complete ok", all(log, FirmwareTest::logRow));
        assertTrue(progressed(seen, "Downloading the firmware") && progressed(seen, "Upgrading"));
        assertTrue(seen.containsAll(Arrays.asList("Switching to upgrade mode ...", "Checking the file 100%")));
        // Both frames reached the module; the LD2450 test expects only the second.
        assertTrue(module.received.containsAll(Arrays.asList("FDFCFBFA0400C000010004030201", "FDFCFBFA0400C000000004030201")));
        // The simulated module now reports the long-term version shown in the dialog and has left
        // upgrade mode.
        assertEquals("2.05.24010512", module.version);
        assertFalse(module.upgradeMode);
        assertTrue(start.isEnabled());
        clickDialogButton(R.id.confirm_btn);
        assertTrue(next(ota) instanceof BLEListActivity);
        assertTrue(bleCallbacks().isEmpty());
    }

    @Test
    public void ld2450UpdateFromItsListSkipsUpgradeModeAndEndsWithTheChosenVersion() {
        grantStorage();
        startToList();
        ModuleLogic module = RadarSim.module("HLK-LD2450").logic;
        Activity list = openDevice("HLK-LD2450");
        RecyclerView rv = list.findViewById(R.id.rvVersionInfo);
        // Five rows: two headers, two formal versions and one long-term version, so position 4 is
        // 1.03.24012024.
        idleUntil(() -> rv.getAdapter().getItemCount() == 5, HTTP);
        bind(rv, 4).findViewById(R.id.llParent).performClick();
        // Start on the list opens the update screen directly, with the chosen version as newest.
        NewOTAInfoActivity ota = (NewOTAInfoActivity) tap(list, R.id.btnStart);
        assertTrue(texts(ota).containsAll(Arrays.asList("Current version: V 1.02.23022117", "Newest version: V 1.03.24012024")));
        ota.findViewById(R.id.btnStart).performClick();
        idleUntil(() -> dialogText().equals("Upgrade complete. Back to the device list?"), 60000);
        assertEquals("1.03.24012024", module.version);
        // The first frame never reached this module, while the second did.
        assertFalse(module.received.contains("FDFCFBFA0400C000010004030201"));
        assertTrue(module.received.contains("FDFCFBFA0400C000000004030201"));
    }

    @Test
    public void failedDownloadAndModuleNotInUpgradeModeEndInTheirMessageWithStartEnabled() throws Exception {
        grantStorage();
        startToList();
        ModuleLogic module = RadarSim.module("HLK-LD2411").logic;
        NewOTAInfoActivity ota = ld2411UpdateScreen();
        RecyclerView log = ota.findViewById(R.id.recyclerView);
        TextView start = ota.findViewById(R.id.btnStart);
        // Stopping the server makes the download fail; finally restarts it even if the wait
        // throws, so later steps and tests still find it.
        FirmwareServer.stop();
        try {
            start.performClick();
            // A re-enabled start button marks the end of the failed run.
            idleUntil(start::isEnabled, 10000);
        } finally {
            FirmwareServer.start();
        }
        // This frame reached the module although the download failed.
        assertTrue(module.received.contains("FDFCFBFA0200FF0004030201"));
        // Download error code -1 followed by any message.
        assertTrue(all(log, FirmwareTest::logRow).matches("Preparing the firmware ok\\|Firmware download failed: -1,.+ failed"));
        assertTrue(dialogText().startsWith("Firmware download failed: -1,"));
        assertEquals("Start upgrade", start.getText().toString());
        clickDialogButton(R.id.confirm_btn);
        assertTrue(next(ota) instanceof BLEListActivity);
        // Waits until the application holds no BLE object for this module before the screen is
        // opened again.
        idleUntil(() -> DemoApplication.getInstance().getBleDevLeClass(RadarSim.module("HLK-LD2411").mac) == null, 3000);

        // The simulated module now refuses, so the run stops after the download and the version
        // stays at the current 1.00.23031516.
        module.refuseUpgrade = true;
        ota = ld2411UpdateScreen();
        log = ota.findViewById(R.id.recyclerView);
        start = ota.findViewById(R.id.btnStart);
        start.performClick();
        idleUntil(start::isEnabled, 30000);
        assertEquals("Preparing the firmware ok|Firmware downloaded ok|The module did not enter upgrade mode failed", all(log, FirmwareTest::logRow));
        assertEquals("The module did not enter upgrade mode", dialogText());
        assertEquals("1.00.23031516", module.version);
    }

    /** From the list: the LD2411's firmware list, its second version chosen, the update screen. */
    private static NewOTAInfoActivity ld2411UpdateScreen() {
        Activity list = tap(openDevice("HLK-LD2411"), R.id.rlVersion);
        RecyclerView rv = list.findViewById(R.id.rvVersionInfo);
        idleUntil(() -> rv.getAdapter().getItemCount() == 5, HTTP);
        // Position 1 is 1.01.23090118, the first formal version in the LD2411 list.
        bind(rv, 1).findViewById(R.id.llParent).performClick();
        return (NewOTAInfoActivity) tap(list, R.id.btnStart);
    }

    @Test
    public void otaScreenFetchesFirmwareConnectsSendsAndRunsTheUpdate() throws Exception {
        startToList();
        ModuleLogic module = RadarSim.module("HLK-LD2410B").logic;
        // With the module already in upgrade mode, opening it lands on OTAInfoActivity, as the
        // cast below expects.
        module.upgradeMode = true;
        idle(600);
        OTAInfoActivity ota = (OTAInfoActivity) openDevice("HLK-LD2410B");
        File fw = new File(DemoApplication.getAppCacheDirPath(), "LD2410B_2.04.23112811.bin");
        // The download is complete when the cached file is as long as the server's copy.
        idleUntil(() -> fw.length() == new File(FirmwareServer.DIR, fw.getName()).length(), HTTP);
        assertEquals("文件路径：" + fw.getPath(), text(ota.getWindow().getDecorView(), R.id.tvUpdateFileName));
        ota.findViewById(R.id.btnSendTest).performClick();
        // The test send button must deliver this frame to the module.
        idleUntil(() -> module.received.contains("FDFCFBFA0400FF00010004030201"), 2000);
        TextView connect = ota.findViewById(R.id.btnConnect);
        // Connect and disconnect are checked by the button label flipping both ways.
        connect.performClick();
        idleUntil(() -> connect.getText().toString().equals("Disconnect"), 2000);
        connect.performClick();
        idleUntil(() -> connect.getText().toString().equals("Connect"), 2000);
        ota.findViewById(R.id.btnStart).performClick();
        // The run ends when start is enabled again, within 60 s.
        idleUntil(() -> ota.findViewById(R.id.btnStart).isEnabled(), 60000);
        String log = text(ota.getWindow().getDecorView(), R.id.tvLogInfo);
        // Each step must appear somewhere in the accumulated log text.
        for (String step : new String[]{"Ready to upgrade", "Can be upgraded", "校验文件中...", "Updating…", "升级完成,准备重连...", "获取到写服务,开始关闭升级通道...", "提示通道已关闭，升级结束"}) {
            assertTrue(step, log.contains(step));
        }
        assertEquals("进度：100.0", text(ota.getWindow().getDecorView(), R.id.tvProgress));
        assertEquals("2.04.23112811", module.version);
        assertFalse(module.upgradeMode);
        close(ota);
        // Closing this screen leaves BleManager with no callbacks.
        assertTrue(bleCallbacks().isEmpty());
    }
}
