/*
 * Robolectric tests that drive the LD2410 screens against the simulated LD2410B. Each test sets
 * fields on its ModuleLogic, then checks the screens and the frames the module logged in received.
 * Most tests go from the device list through openControl, which stores the module in m and the
 * screen in control, then on through openParameters. words slices received from a saved index, so
 * each check covers only frames sent after that point. Helpers find views in an activity, a
 * dialog's decor view or a list row alike, and each click or tap idles afterwards so queued
 * handlers run before the next assertion.
 */
package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.activity.BLEListActivity;
import com.example.hlkradartool.activity.BaseActivity;
import com.example.hlkradartool.activity.ControlBLEActivity;
import com.example.hlkradartool.activity.GroundNoiseActivity;
import com.example.hlkradartool.activity.SetParameterActivity;
import com.example.hlkradartool.activity.SetTemplateActivity;
import com.example.hlkradartool.curve.AAOptionsModel.AADataElement;
import com.example.hlkradartool.dao.Template;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.sim.ModuleLogic;
import com.example.hlkradartool.sim.RadarSim;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The LD2410 control, parameters, ground-noise and template screens against the simulated LD2410B. */
@RunWith(RobolectricTestRunner.class)
public class Ld2410Test {
    /**
     * Address of the simulated module; shared-preference keys are prefixed with it, so per-gate
     * values saved here are the ones read for this device.
     */
    private static final String MAC = "02:00:00:00:1A:2B";
    /**
     * Set by openControl; words and openParameters read it, so a test must open the control screen
     * before using them.
     */
    private ModuleLogic m;
    /**
     * Control screen from the latest openControl, checked again after the parameters screen
     * closes.
     */
    private ControlBLEActivity control;

    /**
     * Opens the control screen under the name the module advertises.
     */
    private ControlBLEActivity openControl() {
        return openControl(null);
    }

    /**
     * Device list -> control screen of a module whose hold time 7 and gates 6/5 the read chain must show;
     * a name given replaces the one the module advertises.
     */
    private ControlBLEActivity openControl(String name) {
        startToList();
        if (name != null) {
            // Renaming the shadow device before openDevice makes the list show the new name; the
            // idle lets the list pick it up before the device is looked for.
            shadowOf(RadarSim.module("HLK-LD2410B").device).setName(name);
            idle(600);
        }
        // The values are set before the device opens, so the first read chain returns them;
        // tvKeepTime reading 7 shows that chain has reached the screen.
        m = RadarSim.module("HLK-LD2410B").logic;
        m.holdTime = 7;
        m.maxMovingGate = 6;
        m.maxStillGate = 5;
        control = (ControlBLEActivity) openDevice(name == null ? "HLK-LD2410B" : name);
        idleUntil(() -> text(control, R.id.tvKeepTime).equals("7"), 3000);
        return control;
    }

    /** Control screen's menu -> parameters, once its read chain (5 commands) is through. */
    private SetParameterActivity openParameters() {
        click(control, R.id.tvSet);
        click(control, R.id.llSetMove);
        // The count is taken before next, so the five read-chain commands are counted from here
        // whatever the control screen sent earlier.
        int from = m.received.size();
        SetParameterActivity p = (SetParameterActivity) next(control);
        idleUntil(() -> words(from).size() == 5, 3000);
        // The extra idle after the fifth command lets the screen bind the replies before the
        // caller reads its views.
        idle(100);
        return p;
    }

    /** Command bytes of the frames the module received from index `from` on. */
    private List<String> words(int from) {
        List<String> out = new ArrayList<>();
        // Characters 12 and 13 of each logged frame are taken as its command word; a from beyond
        // the list's size makes subList throw.
        for (String f : m.received.subList(from, m.received.size())) out.add(f.substring(12, 14));
        return out;
    }

    private static View find(Object in, int id) {
        // Activities and views both offer findViewById, so one helper serves screens, dialog decor
        // views and list rows.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    private static boolean checked(Object in, int id) {
        return ((Checkable) find(in, id)).isChecked();
    }

    private static void type(Object in, int id, String s) {
        ((EditText) find(in, id)).setText(s);
    }

    private static void click(Object in, int id) {
        find(in, id).performClick();
        // Each click idles 50 ms so handlers posted by the click have run before the test looks.
        idle(50);
    }

    private static void nameDialog(String name) {
        // A dialog must already be showing, since dialog() is used without a null check.
        type(dialog().getWindow().getDecorView(), R.id.etName, name);
        clickDialogButton(R.id.confirm_btn);
    }

    /** A finger press and release, as the switch and radio buttons see a real tap. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t and the same point, with the up stamped 50 ms later, so
        // the view sees one short press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(50);
    }

    private static boolean dialogSays(int... strings) {
        // Returns false rather than throwing when no dialog shows, so idleUntil can poll it while
        // a dialog is still on its way.
        if (dialog() == null || !dialog().isShowing()) return false;
        List<String> shown = texts(dialog().getWindow().getDecorView());
        StringBuilder s = new StringBuilder();
        // The strings are joined with nothing between them and must equal one shown text, so
        // RESTART_PROMPT matches only a view showing both parts in that order.
        for (int id : strings) s.append(RuntimeEnvironment.getApplication().getString(id));
        return shown.contains(s.toString());
    }

    /**
     * Joined text of the dialog that follows settings such as baud rate, resolution and templates;
     * confirming it is what sends A3 in these tests.
     */
    private static final int[] RESTART_PROMPT = {R.string.shezhi_chenggong, R.string.shebei_xuyao_chongqi};

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so position
        // must be bound or this throws.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static float last(AADataElement[] data) {
        // Last point of a chart series; the array must not be empty.
        return data[data.length - 1].y;
    }

    private static void save(String key, Object value) {
        // "" + value stores numbers as their decimal text, so 88.5 is saved as "88.5".
        BaseActivity.Companion.getInstance().saveValueBySharedPreferences(key, "" + value);
    }

    private static int[] gates(IntUnaryOperator f) {
        // One value per gate for gates 0 to 8; gates(i -> 60 + i) gives 60, 61 up to 68.
        return IntStream.range(0, 9).map(f).toArray();
    }

    @Test
    public void controlReadsOnResumeFollowsReportsAndAsksBeforeResetAndRestart() {
        ControlBLEActivity c = openControl();
        assertEquals(Arrays.asList("6", "5"), Arrays.asList(text(c, R.id.tvSportDoorNum), text(c, R.id.tvStaticDoorNum)));
        // Right after opening, the module has received exactly these four words in this order.
        assertEquals(Arrays.asList("FF", "61", "A0", "FE"), words(0));
        idleUntil(() -> c.aaChartModel1 != null, 2000);
        assertEquals(50f, c.aaChartModel1.series[1].data[0].y, 0);

        // State 2 with distance 250 must check the still button, switch the state image and add
        // 2.5, that is 250 / 100, to the distance chart.
        m.targetState = 2;
        m.detectionDistance = 250;
        idleUntil(() -> text(c, R.id.tvLengthValue).equals("250"), 2000);
        assertTrue(checked(c, R.id.rbStatic) && !checked(c, R.id.rbSport));
        ImageView state = c.findViewById(R.id.imgState);
        assertEquals(R.drawable.img_human_motion_less, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(2.5f, last(c.aaChartModel3.series[0].data), 0);

        View sw = c.findViewById(R.id.swProject), light = c.findViewById(R.id.llPhotosensitive);
        assertFalse(light.isShown());
        tap(sw);
        idleUntil(light::isShown, 3000);
        assertEquals(string(R.string.gongcheng_moshi_yi_dakai), latestToast());
        // Engineering reports fill the first chart with nine points; the wait also needs chart 4's
        // last point at 100 before per-gate values are read.
        idleUntil(() -> c.aaChartModel1.series[0].data.length == 9 && last(c.aaChartModel4.series[0].data) == 100, 2000);
        assertEquals(50f, c.aaChartModel1.series[0].data[1].y, 0);
        assertEquals(30f, c.aaChartModel2.series[0].data[2].y, 0);
        // Flipping engineering in the module, not on the switch, checks that reports alone move
        // the switch and the light row both ways.
        m.engineering = false;
        idleUntil(() -> !checked(c, R.id.swProject) && !light.isShown(), 2000);
        m.engineering = true;
        idleUntil(() -> checked(c, R.id.swProject), 2000);
        tap(sw);
        idleUntil(() -> !m.engineering, 3000);
        // Two taps gave exactly one 62 frame and one 63 frame in the whole log.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(Collections.frequency(words(0), "62"), Collections.frequency(words(0), "63")));

        // Hold time 9 is set so that reading 5 afterwards proves the factory reset reached the
        // module.
        m.holdTime = 9;
        click(c, R.id.tvSet);
        click(c, R.id.llFactoryRecovery);
        assertTrue(dialogSays(R.string.queding_huifu_chuchang_shezhi));
        // A2 must not go out while the confirm dialog is merely showing.
        idle(300);
        assertFalse(words(0).contains("A2"));
        clickDialogButton(R.id.confirm_btn);
        // The prompt after the reset must also carry R.string.liji_chongqi; cancelling it leaves
        // the module running.
        idleUntil(() -> dialogSays(RESTART_PROMPT) && dialogSays(R.string.liji_chongqi), 3000);
        assertEquals(5, m.holdTime);
        clickDialogButton(R.id.cancel_btn);

        click(c, R.id.tvReset);
        assertTrue(dialogSays(R.string.lanya_jijian_duankai));
        idle(300);
        assertFalse(words(0).contains("A3"));
        clickDialogButton(R.id.confirm_btn);
        // Confirming this dialog sends A3 and the screen then shows its disconnect hint.
        idleUntil(() -> c.disconnectStatusHint.isShowing(), 3000);
        assertTrue(words(0).contains("A3"));
    }

    @Test
    public void lightSensorViewsNeedFirmwareFrom2_01_23020208() {
        startToList();
        m = RadarSim.module("HLK-LD2410B").logic;
        // The version is set before the device opens; 2.01.23010101 is below 2.01.23020208, so the
        // light row and three parameter rows stay GONE even with engineering on.
        m.version = "2.01.23010101";
        m.engineering = true;
        idle(600);
        ControlBLEActivity c = (ControlBLEActivity) openDevice("HLK-LD2410B");
        idleUntil(() -> checked(c, R.id.swProject), 3000);
        assertEquals(View.GONE, c.findViewById(R.id.llPhotosensitive).getVisibility());
        click(c, R.id.llSetMove);
        SetParameterActivity p = (SetParameterActivity) next(c);
        for (int id : new int[]{R.id.rlPhotosensitive1, R.id.rlPhotosensitive2, R.id.rlFrequent}) {
            assertEquals(View.GONE, p.findViewById(id).getVisibility());
        }
    }

    @Test
    public void parametersReadChainAndEachSettingReachTheModule() {
        openControl();
        // These module values reach the screen only through the parameters read chain; resolution
        // 1 must check radioButton02.
        m.resolution = 1;
        m.lightMode = 2;
        m.lightThreshold = 77;
        m.outLevel = 1;
        // Stored max and average for gate 6 must appear on row 6, the average in brackets.
        save(MAC + "MovementMax6", 90);
        save(MAC + "MovementAverage6", 88.5);
        SetParameterActivity p = openParameters();
        // start marks the first of the five read-chain frames, so later words(start) checks see
        // every frame since.
        int start = m.received.size() - 5;
        assertEquals(Arrays.asList("FF", "61", "A0", "AB", "AE"), words(start));
        assertEquals(6, ((SeekBar) p.findViewById(R.id.seekBarNum)).getProgress());
        assertEquals(Arrays.asList("7", "V 2.04.23022511", "77", string(R.string.moren_gaoping_shuru_diping)), Arrays.asList(
                text(p, R.id.edKeepTime), text(p, R.id.tvVersionInfo), text(p, R.id.edPhotosensitive), text(p, R.id.tvFrequentTip)));
        assertTrue(checked(p, R.id.radioButton02) && checked(p, R.id.rbPhotosensitiveHigh) && checked(p, R.id.rbFrequentHigh));
        assertEquals(Arrays.asList("0.2~0.4m", "40", "40"), Arrays.asList(text(row(p, 2), R.id.tvDoor),
                text(row(p, 2), R.id.edMotion), text(row(p, 2), R.id.edStatic)));
        // rows bound again by the read chain show, and colour typed values by, their own gate's stored values only
        assertEquals(Arrays.asList("90", "(88.5)"), Arrays.asList(text(row(p, 6), R.id.tvMotionMax), text(row(p, 6), R.id.tvMotionAverage)));
        for (int r = 0; r < 6; r++) {
            type(row(p, r), R.id.edMotion, "50");
            assertEquals(Arrays.asList("", ""), Arrays.asList(text(row(p, r), R.id.tvMotionMax), text(row(p, r), R.id.tvMotionAverage)));
            assertEquals(p.getColor(R.color.black), ((TextView) find(row(p, r), R.id.tvMotionMax)).getCurrentTextColor());
        }

        type(row(p, 3), R.id.edMotion, "33");
        type(row(p, 3), R.id.edStatic, "44");
        click(row(p, 3), R.id.btnSet);
        idleUntil(() -> dialogSays(R.string.shezhi_chenggong) && m.movingSens[3] == 33 && m.stillSens[3] == 44, 3000);
        clickDialogButton(R.id.confirm_btn);
        // btnSetAllSPL writes both values to every gate: all nine moving values become 25 and row
        // 5 shows still 35.
        type(p, R.id.edSportSPL, "25");
        type(p, R.id.edStaticSPL, "35");
        click(p, R.id.btnSetAllSPL);
        idleUntil(() -> dialogSays(R.string.shezhi_chenggong) && text(row(p, 5), R.id.edStatic).equals("35"), 3000);
        assertArrayEquals(gates(i -> 25), m.movingSens);
        clickDialogButton(R.id.confirm_btn);

        // Three refused inputs follow, and received must not grow. The keep-time field keeps only
        // five of the digits typed, and 99999 still draws a toast. A five-character password draws
        // one, and so does a threshold of 256.
        int before = m.received.size();
        type(p, R.id.edKeepTime, "99999123456");
        assertEquals("99999", text(p, R.id.edKeepTime));
        click(p, R.id.btnKeepTime);
        assertEquals(string(R.string.chixu_shijian), latestToast());
        type(p, R.id.edCtrPwd, "abc12");
        click(p, R.id.btnSetCtrPwd);
        assertEquals(string(R.string.shuru_kongzhi_mima), latestToast());
        type(p, R.id.edPhotosensitive, "256");
        click(p, R.id.btnPhotosensitive);
        assertEquals(string(R.string.qing_shuru_0_255_zhijian_dezhi), latestToast());
        assertEquals(before, m.received.size());

        ((SeekBar) p.findViewById(R.id.seekBarNum)).setProgress(4);
        // With the seek bar at 4, the keep-time button sets both gate limits to 4 and hold time to
        // 12, and the list shrinks to five rows, gates 0 to 4.
        type(p, R.id.edKeepTime, "12");
        click(p, R.id.btnKeepTime);
        RecyclerView rv = p.findViewById(R.id.recyclerView);
        idleUntil(() -> dialogSays(R.string.shezhi_chenggong) && rv.getAdapter().getItemCount() == 5, 3000);
        assertEquals(Arrays.asList(4, 4, 12), Arrays.asList(m.maxMovingGate, m.maxStillGate, m.holdTime));
        clickDialogButton(R.id.confirm_btn);
        type(p, R.id.edCtrPwd, "abc123");
        click(p, R.id.btnSetCtrPwd);
        idleUntil(() -> dialogSays(R.string.shezhi_chenggong), 3000);
        assertEquals("abc123", m.password);
        // The new password is also kept on the device selected in BLEListActivity.
        assertEquals("abc123", BLEListActivity.getInstance().nowSelectDevice.getStrCtrPwd());
        clickDialogButton(R.id.confirm_btn);

        // Changing only this radio leaves light mode 2 and threshold 77 as read and sets outLevel
        // 0.
        tap(p.findViewById(R.id.rbFrequentLow));
        idleUntil(() -> dialogSays(RESTART_PROMPT), 3000);
        assertEquals(Arrays.asList(2, 77, 0), Arrays.asList(m.lightMode, m.lightThreshold, m.outLevel));
        clickDialogButton(R.id.cancel_btn);
        idle(200);
        ((Checkable) p.findViewById(R.id.rbPhotosensitiveLow)).setChecked(true);
        // The low light radio with threshold 90 gives lightMode 1 and threshold 90, outLevel still
        // 0.
        type(p, R.id.edPhotosensitive, "90");
        click(p, R.id.btnPhotosensitive);
        idleUntil(() -> dialogSays(RESTART_PROMPT), 3000);
        assertEquals(Arrays.asList(1, 90, 0), Arrays.asList(m.lightMode, m.lightThreshold, m.outLevel));
        clickDialogButton(R.id.cancel_btn);
        // a plain success after a declined restart prompt must not restart the module
        click(row(p, 0), R.id.btnSet);
        idleUntil(() -> dialogSays(R.string.shezhi_chenggong), 3000);
        clickDialogButton(R.id.confirm_btn);
        idle(300);
        assertFalse(words(start).contains("A3"));

        ((Spinner) p.findViewById(R.id.spinnerBtl)).setSelection(5);
        // Selecting baud entry 5 sends it without a button and the module's baudIndex becomes 5.
        idleUntil(() -> dialogSays(RESTART_PROMPT), 3000);
        assertEquals(5, m.baudIndex);
        clickDialogButton(R.id.cancel_btn);
        // This radio gives module resolution 0; confirming its prompt sends A3, so A3 is the last
        // word logged.
        tap(p.findViewById(R.id.radioButton075));
        idleUntil(() -> dialogSays(RESTART_PROMPT) && m.resolution == 0, 3000);
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> p.disconnectStatusHint.isShowing(), 3000);
        assertEquals("A3", words(start).get(words(start).size() - 1));
    }

    @Test
    public void parametersApplyGroundNoiseValuesSaveTemplatesAndFactoryReset() {
        // The renamed device's name HLK-LD2410 is what the saved template takes as its device
        // type.
        openControl("HLK-LD2410");
        SetParameterActivity p = openParameters();
        int before = m.received.size();
        // With no stored ground-noise values, the average button sends nothing.
        click(p, R.id.butAverage);
        idle(300);
        assertEquals(before, m.received.size());
        // Gate i gets maxima 50 + 6i and 40 + 6i and averages as text ending in .6; for gate 6
        // that is 86, 76, "26.6" and "16.6".
        for (int i = 0; i < 9; i++) {
            save(MAC + "MovementMax" + i, 50 + 6 * i);
            save(MAC + "StaticMax" + i, 40 + 6 * i);
            save(MAC + "MovementAverage" + i, (20 + i) + ".6");
            save(MAC + "StaticAverage" + i, (10 + i) + ".6");
        }
        // Expected moving and still values per button. Average drops the fraction, so "26.6" goes
        // out as 26, and max sends the stored maxima. Smart sends each maximum times 1.1, rounded
        // and capped at 100; gate 6 gets round(94.6) = 95 moving and round(83.6) = 84 still.
        int[][] expected = {gates(i -> 20 + i), gates(i -> 10 + i), gates(i -> 50 + 6 * i), gates(i -> 40 + 6 * i),
                gates(i -> Math.min(100, Math.round((50 + 6 * i) * 1.1f))), gates(i -> Math.min(100, Math.round((40 + 6 * i) * 1.1f)))};
        int[] buttons = {R.id.butAverage, R.id.butMax, R.id.butSmart};
        for (int b = 0; b < 3; b++) {
            before = m.received.size();
            click(p, buttons[b]);
            idleUntil(() -> dialogSays(R.string.shezhi_chenggong), 5000);
            // Each button starts with nine 64 frames, one per gate.
            assertEquals(Collections.nCopies(9, "64"), words(before).subList(0, 9));
            assertArrayEquals(expected[2 * b], m.movingSens);
            assertArrayEquals(expected[2 * b + 1], m.stillSens);
            clickDialogButton(R.id.confirm_btn);
        }
        idle(300);
        // After smart, row 6 shows the 95 sent beside the stored maximum 86.
        assertEquals(Arrays.asList("95", "86"), Arrays.asList(text(row(p, 6), R.id.edMotion), text(row(p, 6), R.id.tvMotionMax)));

        // a device name shorter than 11 characters is the template's whole type; quotes and "!%!" stay in the name
        String name = "Office \"A\" !%!";
        click(p, R.id.tvSaveTemplate);
        nameDialog(name);
        assertEquals(string(R.string.baocun_chenggong), latestToast());
        Template t = new Gson().fromJson(BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE"), Template.class);
        // The template keeps name, type, spaceBetween "0000", keep time 7, sensing point 6 and
        // gate 6's motion 95, all as strings.
        assertEquals(Arrays.asList(name, "HLK-LD2410", "0000", "7", "6", "95"), Arrays.asList(t.getTemplateName(),
                t.getDeviceType(), t.getSpaceBetween(), t.getKeepTime(), t.getSensingPoint(), t.getEnergyValue().get(6).getMotion()));
        // Saving again under the same name draws a toast and leaves the name dialog open, so it
        // must be cancelled.
        click(p, R.id.tvSaveTemplate);
        nameDialog(name);
        assertEquals(string(R.string.gai_moban_mingcheng_chongfu), latestToast());
        assertTrue(dialog().isShowing());
        clickDialogButton(R.id.cancel_btn);
        click(p, R.id.butTemplateManage);
        SetTemplateActivity templates = (SetTemplateActivity) next(p);
        assertEquals(name, text(row(templates, 0), R.id.tvName));
        close(templates);

        click(p, R.id.tvReset);
        assertTrue(dialogSays(R.string.queding_huifu_chuchang_shezhi));
        clickDialogButton(R.id.confirm_btn);
        // Factory reset gives hold time 5 and gate 6 moving value 15; after closing, the control
        // screen reads again and shows 5 and gate 8.
        idleUntil(() -> m.holdTime == 5 && m.movingSens[6] == 15, 3000);
        close(p);
        idleUntil(() -> text(control, R.id.tvKeepTime).equals("5") && text(control, R.id.tvSportDoorNum).equals("8"), 3000);
    }

    @Test
    public void groundNoiseAsksForEngineeringModeCountsDownAndKeepsPerGateValues() {
        openControl();
        SetParameterActivity p = openParameters();
        click(p, R.id.llGroundNoise);
        GroundNoiseActivity g = (GroundNoiseActivity) next(p);
        // Entering without engineering mode asks for it first, and copying before any run has
        // nothing to copy.
        assertTrue(dialogSays(R.string.jiance_dakai_gongcheng_moshi));
        Dialog prompt = dialog();
        click(g, R.id.butCopy);
        assertEquals(string(R.string.meiyoushujubunengfuzhi), latestToast());
        click(prompt.getWindow().getDecorView(), R.id.confirm_btn);
        // Confirming the prompt turns engineering on, as seen in the state DataAnalysisHelper
        // keeps for this MAC.
        idleUntil(() -> DataAnalysisHelper.Companion.getInstance(g).getDeviceStateByMAC(MAC).isProjectEnable(), 3000);
        assertEquals(string(R.string.gongcheng_moshi_yi_dakai), latestToast());
        // With no delay or check time typed, start only draws a toast.
        click(g, R.id.butStart);
        assertEquals(string(R.string.shuru_yanshijiance_dizaoshijian), latestToast());

        // Delay 1 and check 2 give a countdown: the delay text with 1, then the check text with 2
        // and 1, each within 1200 ms. Gate 1's moving energy goes from 10 to 30 during the check,
        // so its minimum is 10, maximum 30 and average between.
        type(g, R.id.etDelayed, "1");
        type(g, R.id.etCheckTime, "2");
        m.movingGateEnergy[1] = 10;
        click(g, R.id.butStart);
        String delay = string(R.string.yanshi_jiance), check = string(R.string.dizao_jiance);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(delay + 1));
        idleUntil(() -> texts(dialog().getWindow().getDecorView()).contains(check + 2), 1200);
        idleUntil(() -> texts(dialog().getWindow().getDecorView()).contains(check + 1), 1200);
        m.movingGateEnergy[1] = 30;
        Dialog loading = dialog();
        idleUntil(() -> !loading.isShowing(), 1200);
        // Gate 0 reads a steady 60 moving and 0 still, so its minimum, maximum and average agree.
        assertEquals(Arrays.asList("0", "60", "60", "60.0", "0", "0", "0.0"), texts(row(g, 0)));
        assertEquals(Arrays.asList("1", "10", "30"), texts(row(g, 1)).subList(0, 3));
        double average = Double.parseDouble(text(row(g, 1), R.id.tvMovementAverage));
        assertTrue(average > 10 && average < 30);
        // The maximum is saved under MAC + "MovementMax1", the same key form the parameters screen
        // reads.
        assertEquals("30", BaseActivity.Companion.getInstance().getStringBySharedPreferences(MAC + "MovementMax1"));

        // The wake lock is held while the screen shows, let go when the app is left and held again
        // on return.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        leaveApp(g);
        assertFalse(screenOn.isHeld());
        returnTo(g);
        assertTrue(screenOn.isHeld());

        // After a run, copying puts a data=[...] list on the clipboard with one object per gate,
        // gate 0's seven fields first.
        click(g, R.id.butCopy);
        assertEquals(string(R.string.fuzhi_chenggong), latestToast());
        String clip = ((ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(clip, clip.startsWith("data=[{\"Distance gate\":\"0\",\"Moving minimum\":\"60\",\"Moving maximum\":\"60\","
                + "\"Moving average\":\"60.0\",\"Static minimum\":\"0\",\"Static maximum\":\"0\",\"Static average\":\"0.0\"},{"));
        assertTrue(clip.endsWith("}]"));

        close(g);
        // Reopening the screen shows gate 1's values from the earlier run.
        click(p, R.id.llGroundNoise);
        assertEquals(Arrays.asList("1", "10", "30"), texts(row(next(p), 1)).subList(0, 3));
    }

    /**
     * Builds one saved template as JSON text; gate i gets Motion base + i and Static base + i + 1,
     * so base 60 gives motion 60 to 68 and still 61 to 69.
     */
    private static String template(String name, String type, String space, int keep, int gate, int base) {
        StringBuilder e = new StringBuilder();
        for (int i = 0; i < 9; i++) e.append(i == 0 ? "" : ",").append("{\"Motion\":\"").append(base + i).append("\",\"Static\":\"").append(base + i + 1).append("\"}");
        return "{\"templateName\":\"" + name + "\",\"DeviceType\":\"" + type + "\",\"spaceBetween\":\"" + space + "\",\"keepTime\":\""
                + keep + "\",\"sensingPoint\":\"" + gate + "\",\"energyValue\":[" + e + "]}";
    }

    private static void menu(View row, int index) {
        // Opens a row's edit menu and clicks child index of llMenu; these tests use 0 to rename
        // and 1 to delete.
        click(row, R.id.tvEdit);
        ((ViewGroup) dialog().findViewById(R.id.llMenu)).getChildAt(index).performClick();
    }

    @Test
    public void templatesListOnlyThisModelRenameDeleteAndApply() {
        openControl();
        // Templates are joined by "!%!"; the one typed HLK-LD2412_ is another model's, so its row
        // shows no name and has no apply listener.
        save("SAVE_TEMPLATE", template("Office", "HLK-LD2410B", "0000", 3, 5, 10) + "!%!" + template("Hall", "HLK-LD2410B", "0100", 40, 7, 60)
                + "!%!" + template("Other", "HLK-LD2412_", "0000", 1, 2, 1) + "!%!" + template("Loud", "HLK-LD2410B", "0000", 3, 5, 95));
        SetParameterActivity p = openParameters();
        click(p, R.id.butTemplateManage);
        SetTemplateActivity t = (SetTemplateActivity) next(p);
        assertEquals(Arrays.asList("Office", "Hall", "", "Loud"), Arrays.asList(text(row(t, 0), R.id.tvName),
                text(row(t, 1), R.id.tvName), text(row(t, 2), R.id.tvName), text(row(t, 3), R.id.tvName)));
        assertFalse(row(t, 2).findViewById(R.id.tvSet).hasOnClickListeners());

        // Renaming Hall to an existing name is refused and the dialog stays for a second name,
        // which may hold quotes and "!%!".
        menu(row(t, 1), 0);
        nameDialog("Office");
        assertEquals(string(R.string.gai_moban_mingcheng_chongfu), latestToast());
        String lobby = "Lobby \"2\" !%!";
        nameDialog(lobby);
        assertEquals(string(R.string.moban_mingcheng_xiugai_chenggong), latestToast());
        menu(row(t, 0), 1);
        assertTrue(dialogSays(R.string.queding_yao_shanchu_moban));
        clickDialogButton(R.id.confirm_btn);
        idle(100);
        // Deleting Office leaves three rows: Lobby, the other model's row and Loud.
        assertEquals(3, ((RecyclerView) t.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(Arrays.asList(lobby, ""), Arrays.asList(text(row(t, 0), R.id.tvName), text(row(t, 1), R.id.tvName)));
        assertFalse(row(t, 1).findViewById(R.id.tvSet).hasOnClickListeners());

        // a gate the module refuses (101) ends that upload; the next template goes out from gate 0
        click(row(t, 2), R.id.tvSet);
        clickDialogButton(R.id.confirm_btn);
        // Loud has base 95, so gate 6 carries 95 + 6 = 101; the upload stops with a toast ending
        // in R.string.shezhi_shibai and no loading dialog.
        idleUntil(() -> String.valueOf(latestToast()).endsWith(string(R.string.shezhi_shibai)), 5000);
        assertFalse(t.loadingDialog.isShowing());
        int from = m.received.size();
        // Applying Lobby, saved from Hall, sends 60, nine 64 frames and AA, then sets gates 7 and
        // 7, hold 40, resolution 1 and gate values 60 + i and 61 + i.
        click(row(t, 0), R.id.tvSet);
        assertTrue(dialogSays(R.string.shifou_yingyong_gai_moban));
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> dialogSays(RESTART_PROMPT), 5000);
        assertFalse(t.loadingDialog.isShowing());
        List<String> sent = new ArrayList<>(Collections.singletonList("60"));
        sent.addAll(Collections.nCopies(9, "64"));
        sent.add("AA");
        assertEquals(sent, words(from));
        assertEquals(Arrays.asList(7, 7, 40, 1), Arrays.asList(m.maxMovingGate, m.maxStillGate, m.holdTime, m.resolution));
        assertArrayEquals(gates(i -> 60 + i), m.movingSens);
        assertArrayEquals(gates(i -> 61 + i), m.stillSens);
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> t.disconnectStatusHint.isShowing(), 3000);
        // Confirming the prompt sends A3 directly after the AA frame.
        assertEquals("A3", words(from).get(sent.size()));
    }
}
