package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.dao.Template;
import com.example.hlkradartool.sim.ModuleLogic;
import com.example.hlkradartool.sim.RadarSim;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4-7: the LD2410 control, parameters, ground-noise and template screens against the simulated LD2410B. */
@RunWith(RobolectricTestRunner.class)
public class Ld2410Test {
    private static final String MAC = "02:00:00:00:1A:2B";
    private ModuleLogic m;
    private ControlBLEActivity control;

    private ControlBLEActivity openControl() {
        startToList();
        m = RadarSim.module("HLK-LD2410B").logic;
        m.holdTime = 7;
        m.maxMovingGate = 6;
        m.maxStillGate = 5;
        ControlBLEActivity c = control = (ControlBLEActivity) openDevice("HLK-LD2410B");
        idleUntil(() -> text(c, R.id.tvKeepTime).equals("7"), 3000);
        return c;
    }

    private SetParameterActivity openParameters() {
        ControlBLEActivity c = control;
        c.findViewById(R.id.tvSet).performClick();
        c.findViewById(R.id.llSetMove).performClick();
        int from = m.received.size();
        SetParameterActivity p = (SetParameterActivity) next(c);
        idleUntil(() -> words(from).size() == 5, 3000);
        idle(100);
        return p;
    }

    /** Command bytes of the frames the module received from index `from` on. */
    private List<String> words(int from) {
        List<String> out = new ArrayList<>();
        for (String f : m.received.subList(from, m.received.size())) out.add(f.substring(12, 14));
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Object a, int id, String s) {
        ((EditText) (a instanceof Activity ? ((Activity) a).findViewById(id) : ((View) a).findViewById(id))).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    /** A finger press and release, as the switch and radio buttons see a real tap. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(50);
    }

    private static boolean dialogSays(String s) {
        return dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(s);
    }

    private static View row(Activity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static float last(AADataElement[] data) {
        return data[data.length - 1].y;
    }

    private static void save(String key, Object value) {
        BaseActivity.Companion.getInstance().saveValueBySharedPreferences(key, "" + value);
    }

    private static String stored(String key) {
        return BaseActivity.Companion.getInstance().getStringBySharedPreferences(key);
    }

    @Test
    public void controlReadsOnResumeFollowsReportsAndAsksBeforeResetAndRestart() {
        ControlBLEActivity c = openControl();
        assertEquals("6", text(c, R.id.tvSportDoorNum));
        assertEquals("5", text(c, R.id.tvStaticDoorNum));
        assertEquals(Arrays.asList("FF", "61", "A0", "FE"), words(0));
        idleUntil(() -> c.aaChartModel1 != null, 2000);
        assertEquals(50f, c.aaChartModel1.series[1].data[0].y, 0);

        m.targetState = 2;
        m.detectionDistance = 250;
        idleUntil(() -> text(c, R.id.tvLengthValue).equals("250"), 2000);
        assertTrue(((Checkable) c.findViewById(R.id.rbStatic)).isChecked());
        assertFalse(((Checkable) c.findViewById(R.id.rbSport)).isChecked());
        ImageView state = c.findViewById(R.id.imgState);
        assertEquals(R.drawable.img_human_motion_less, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(2.5f, last(c.aaChartModel3.series[0].data), 0);

        View sw = c.findViewById(R.id.swProject), light = c.findViewById(R.id.llPhotosensitive);
        assertFalse(light.isShown());
        tap(sw);
        idleUntil(light::isShown, 3000);
        assertEquals(c.getString(R.string.gongcheng_moshi_yi_dakai), latestToast());
        idleUntil(() -> c.aaChartModel1.series[0].data.length == 9, 2000);
        assertEquals(50f, c.aaChartModel1.series[0].data[1].y, 0);
        assertEquals(30f, c.aaChartModel2.series[0].data[2].y, 0);
        idleUntil(() -> last(c.aaChartModel4.series[0].data) == 100, 2000);
        m.engineering = false;
        idleUntil(() -> !((Checkable) sw).isChecked() && !light.isShown(), 2000);
        m.engineering = true;
        idleUntil(((Checkable) sw)::isChecked, 2000);
        tap(sw);
        idleUntil(() -> !m.engineering, 3000);
        assertEquals(1, Collections.frequency(words(0), "62"));
        assertEquals(1, Collections.frequency(words(0), "63"));

        m.holdTime = 9;
        click(c, R.id.tvSet);
        click(c, R.id.llFactoryRecovery);
        assertTrue(dialogSays(c.getString(R.string.queding_huifu_chuchang_shezhi)));
        idle(300);
        assertFalse(words(0).contains("A2"));
        clickDialogButton(R.id.confirm_btn);
        String restartPrompt = c.getString(R.string.shezhi_chenggong) + c.getString(R.string.shebei_xuyao_chongqi);
        idleUntil(() -> dialogSays(restartPrompt) && dialogSays(c.getString(R.string.liji_chongqi)), 3000);
        assertEquals(5, m.holdTime);
        clickDialogButton(R.id.cancel_btn);

        click(c, R.id.tvReset);
        assertTrue(dialogSays(c.getString(R.string.lanya_jijian_duankai)));
        idle(300);
        assertFalse(words(0).contains("A3"));
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> c.disconnectStatusHint.isShowing(), 3000);
        assertTrue(words(0).contains("A3"));
    }

    @Test
    public void lightSensorViewsNeedFirmwareFrom2_01_23020208() {
        startToList();
        m = RadarSim.module("HLK-LD2410B").logic;
        m.version = "2.01.23010101";
        m.engineering = true;
        idle(600);
        ControlBLEActivity c = (ControlBLEActivity) openDevice("HLK-LD2410B");
        idleUntil(((Checkable) c.findViewById(R.id.swProject))::isChecked, 3000);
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
        m.resolution = 1;
        m.lightMode = 2;
        m.lightThreshold = 77;
        m.outLevel = 1;
        SetParameterActivity p = openParameters();
        int start = m.received.size() - 5;
        assertEquals(Arrays.asList("FF", "61", "A0", "AB", "AE"), words(start));
        assertEquals(6, ((SeekBar) p.findViewById(R.id.seekBarNum)).getProgress());
        assertEquals("7", text(p, R.id.edKeepTime));
        assertEquals("V 2.04.23022511", text(p, R.id.tvVersionInfo));
        assertTrue(((Checkable) p.findViewById(R.id.radioButton02)).isChecked());
        assertTrue(((Checkable) p.findViewById(R.id.rbPhotosensitiveHigh)).isChecked());
        assertEquals("77", text(p, R.id.edPhotosensitive));
        assertTrue(((Checkable) p.findViewById(R.id.rbFrequentHigh)).isChecked());
        assertEquals(p.getString(R.string.moren_gaoping_shuru_diping), text(p, R.id.tvFrequentTip));
        assertEquals(Arrays.asList("0.2~0.4m", "40", "40"), Arrays.asList(text(row(p, 2), R.id.tvDoor),
                text(row(p, 2), R.id.edMotion), text(row(p, 2), R.id.edStatic)));

        String ok = p.getString(R.string.shezhi_chenggong);
        type(row(p, 3), R.id.edMotion, "33");
        type(row(p, 3), R.id.edStatic, "44");
        row(p, 3).findViewById(R.id.btnSet).performClick();
        idleUntil(() -> dialogSays(ok) && m.movingSens[3] == 33 && m.stillSens[3] == 44, 3000);
        clickDialogButton(R.id.confirm_btn);

        type(p, R.id.edSportSPL, "25");
        type(p, R.id.edStaticSPL, "35");
        click(p, R.id.btnSetAllSPL);
        idleUntil(() -> dialogSays(ok) && text(row(p, 5), R.id.edStatic).equals("35"), 3000);
        assertTrue(Arrays.stream(m.movingSens).allMatch(v -> v == 25));
        clickDialogButton(R.id.confirm_btn);

        int before = m.received.size();
        type(p, R.id.edKeepTime, "65536");
        click(p, R.id.btnKeepTime);
        assertEquals(p.getString(R.string.chixu_shijian), latestToast());
        ((SeekBar) p.findViewById(R.id.seekBarNum)).setProgress(4);
        type(p, R.id.edKeepTime, "12");
        assertEquals(before, m.received.size());
        click(p, R.id.btnKeepTime);
        RecyclerView rv = p.findViewById(R.id.recyclerView);
        idleUntil(() -> dialogSays(ok) && rv.getAdapter().getItemCount() == 5, 3000);
        assertEquals(Arrays.asList(4, 4, 12), Arrays.asList(m.maxMovingGate, m.maxStillGate, m.holdTime));
        clickDialogButton(R.id.confirm_btn);

        before = m.received.size();
        type(p, R.id.edCtrPwd, "abc12");
        click(p, R.id.btnSetCtrPwd);
        assertEquals(p.getString(R.string.shuru_kongzhi_mima), latestToast());
        assertEquals(before, m.received.size());
        type(p, R.id.edCtrPwd, "abc123");
        click(p, R.id.btnSetCtrPwd);
        idleUntil(() -> dialogSays(ok), 3000);
        assertEquals("abc123", m.password);
        assertEquals("abc123", BLEListActivity.getInstance().nowSelectDevice.getStrCtrPwd());
        clickDialogButton(R.id.confirm_btn);

        String restartPrompt = ok + p.getString(R.string.shebei_xuyao_chongqi);
        tap(p.findViewById(R.id.rbFrequentLow));
        idleUntil(() -> dialogSays(restartPrompt), 3000);
        assertEquals(Arrays.asList(2, 77, 0), Arrays.asList(m.lightMode, m.lightThreshold, m.outLevel));
        clickDialogButton(R.id.cancel_btn);
        ((Checkable) p.findViewById(R.id.rbPhotosensitiveLow)).setChecked(true);
        type(p, R.id.edPhotosensitive, "256");
        before = m.received.size();
        click(p, R.id.btnPhotosensitive);
        assertEquals(p.getString(R.string.qing_shuru_0_255_zhijian_dezhi), latestToast());
        assertEquals(before, m.received.size());
        type(p, R.id.edPhotosensitive, "90");
        click(p, R.id.btnPhotosensitive);
        idleUntil(() -> dialogSays(restartPrompt), 3000);
        assertEquals(Arrays.asList(1, 90, 0), Arrays.asList(m.lightMode, m.lightThreshold, m.outLevel));
        clickDialogButton(R.id.cancel_btn);
        // a plain success after a declined restart prompt must not restart the module
        click(row(p, 0), R.id.btnSet);
        idleUntil(() -> dialogSays(ok), 3000);
        clickDialogButton(R.id.confirm_btn);
        idle(300);
        assertFalse(words(start).contains("A3"));

        ((Spinner) p.findViewById(R.id.spinnerBtl)).setSelection(5);
        idleUntil(() -> dialogSays(restartPrompt), 3000);
        assertEquals(5, m.baudIndex);
        clickDialogButton(R.id.cancel_btn);
        tap(p.findViewById(R.id.radioButton075));
        idleUntil(() -> dialogSays(restartPrompt) && m.resolution == 0, 3000);
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> p.disconnectStatusHint.isShowing(), 3000);
        assertEquals("A3", words(start).get(words(start).size() - 1));
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle(50);
    }

    @Test
    public void parametersApplyGroundNoiseValuesSaveTemplatesAndFactoryReset() {
        openControl();
        SetParameterActivity p = openParameters();
        int before = m.received.size();
        click(p, R.id.butAverage);
        idle(300);
        assertEquals(before, m.received.size());
        for (int i = 0; i < 9; i++) {
            save(MAC + "MovementMax" + i, 50 + 6 * i);
            save(MAC + "StaticMax" + i, 40 + 6 * i);
            save(MAC + "MovementAverage" + i, (20 + i) + ".6");
            save(MAC + "StaticAverage" + i, (10 + i) + ".6");
        }
        String ok = p.getString(R.string.shezhi_chenggong);
        int[] buttons = {R.id.butAverage, R.id.butMax, R.id.butSmart};
        for (int b = 0; b < 3; b++) {
            before = m.received.size();
            click(p, buttons[b]);
            idleUntil(() -> dialogSays(ok), 5000);
            assertEquals(Collections.nCopies(9, "64"), words(before).subList(0, 9));
            for (int i = 0; i < 9; i++) {
                int moving = b == 0 ? 20 + i : b == 1 ? 50 + 6 * i : Math.min(100, Math.round((50 + 6 * i) * 1.1f));
                int still = b == 0 ? 10 + i : b == 1 ? 40 + 6 * i : Math.min(100, Math.round((40 + 6 * i) * 1.1f));
                assertEquals(moving, m.movingSens[i]);
                assertEquals(still, m.stillSens[i]);
            }
            clickDialogButton(R.id.confirm_btn);
        }
        idle(300);
        assertEquals("95", text(row(p, 6), R.id.edMotion));
        assertEquals("86", text(row(p, 6), R.id.tvMotionMax));

        click(p, R.id.tvSaveTemplate);
        type(dialog().getWindow().getDecorView(), R.id.etName, "Office");
        clickDialogButton(R.id.confirm_btn);
        assertEquals(p.getString(R.string.baocun_chenggong), latestToast());
        Template t = new Gson().fromJson(stored("SAVE_TEMPLATE"), Template.class);
        assertEquals(Arrays.asList("Office", "HLK-LD2410B", "0000", "7", "6", "95"), Arrays.asList(t.getTemplateName(),
                t.getDeviceType(), t.getSpaceBetween(), t.getKeepTime(), t.getSensingPoint(), t.getEnergyValue().get(6).getMotion()));
        click(p, R.id.tvSaveTemplate);
        type(dialog().getWindow().getDecorView(), R.id.etName, "Office");
        clickDialogButton(R.id.confirm_btn);
        assertEquals(p.getString(R.string.gai_moban_mingcheng_chongfu), latestToast());
        assertTrue(dialog().isShowing());
        clickDialogButton(R.id.cancel_btn);

        click(p, R.id.tvReset);
        assertTrue(dialogSays(p.getString(R.string.queding_huifu_chuchang_shezhi)));
        clickDialogButton(R.id.confirm_btn);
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
        assertTrue(dialogSays(g.getString(R.string.jiance_dakai_gongcheng_moshi)));
        Dialog prompt = dialog();
        click(g, R.id.butCopy);
        assertEquals(g.getString(R.string.meiyoushujubunengfuzhi), latestToast());
        prompt.findViewById(R.id.confirm_btn).performClick();
        idleUntil(() -> DataAnalysisHelper.Companion.getInstance(g).getDeviceStateByMAC(MAC).isProjectEnable(), 3000);
        assertEquals(g.getString(R.string.gongcheng_moshi_yi_dakai), latestToast());
        click(g, R.id.butStart);
        assertEquals(g.getString(R.string.shuru_yanshijiance_dizaoshijian), latestToast());

        type(g, R.id.etDelayed, "1");
        type(g, R.id.etCheckTime, "2");
        m.movingGateEnergy[1] = 10;
        click(g, R.id.butStart);
        String delay = g.getString(R.string.yanshi_jiance), check = g.getString(R.string.dizao_jiance);
        assertTrue(dialogSays(delay + 1));
        idleUntil(() -> dialogSays(check + 2), 1200);
        idleUntil(() -> dialogSays(check + 1), 1200);
        m.movingGateEnergy[1] = 30;
        Dialog loading = dialog();
        idleUntil(() -> !loading.isShowing(), 1200);
        View gate0 = row(g, 0), gate1 = row(g, 1);
        assertEquals(Arrays.asList("0", "60", "60", "60.0", "0", "0", "0.0"), texts(gate0));
        assertEquals(Arrays.asList("1", "10", "30"), texts(gate1).subList(0, 3));
        double average = Double.parseDouble(text(gate1, R.id.tvMovementAverage));
        assertTrue(average > 10 && average < 30);
        assertEquals("30", stored(MAC + "MovementMax1"));

        click(g, R.id.butCopy);
        assertEquals(g.getString(R.string.fuzhi_chenggong), latestToast());
        String clip = ((ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(clip, clip.startsWith("data=[{\"Distance gate\":\"0\",\"Moving minimum\":\"60\",\"Moving maximum\":\"60\","
                + "\"Moving average\":\"60.0\",\"Static minimum\":\"0\",\"Static maximum\":\"0\",\"Static average\":\"0.0\"},{"));
        assertTrue(clip.endsWith("}]"));

        close(g);
        click(p, R.id.llGroundNoise);
        GroundNoiseActivity again = (GroundNoiseActivity) next(p);
        assertEquals(Arrays.asList("1", "10", "30"), texts(row(again, 1)).subList(0, 3));
    }

    private static String template(String name, String type, String space, int keep, int gate, int base) {
        StringBuilder e = new StringBuilder();
        for (int i = 0; i < 9; i++) e.append(i == 0 ? "" : ",").append("{\"Motion\":\"").append(base + i).append("\",\"Static\":\"").append(base + i + 1).append("\"}");
        return "{\"templateName\":\"" + name + "\",\"DeviceType\":\"" + type + "\",\"spaceBetween\":\"" + space + "\",\"keepTime\":\""
                + keep + "\",\"sensingPoint\":\"" + gate + "\",\"energyValue\":[" + e + "]}";
    }

    private static void menu(int index) {
        ((ViewGroup) dialog().findViewById(R.id.llMenu)).getChildAt(index).performClick();
        idle(50);
    }

    @Test
    public void templatesListOnlyThisModelRenameDeleteAndApply() {
        openControl();
        save("SAVE_TEMPLATE", template("Office", "HLK-LD2410B", "0000", 3, 5, 10) + "!%!"
                + template("Hall", "HLK-LD2410B", "0100", 40, 7, 60) + "!%!" + template("Other", "HLK-LD2412_", "0000", 1, 2, 1));
        SetParameterActivity p = openParameters();
        click(p, R.id.butTemplateManage);
        SetTemplateActivity t = (SetTemplateActivity) next(p);
        assertEquals(Arrays.asList("Office", "Hall", ""), Arrays.asList(text(row(t, 0), R.id.tvName),
                text(row(t, 1), R.id.tvName), text(row(t, 2), R.id.tvName)));
        assertFalse(row(t, 2).findViewById(R.id.tvSet).hasOnClickListeners());

        click(row(t, 1), R.id.tvEdit);
        menu(0);
        type(dialog().getWindow().getDecorView(), R.id.etName, "Office");
        clickDialogButton(R.id.confirm_btn);
        assertEquals(t.getString(R.string.gai_moban_mingcheng_chongfu), latestToast());
        type(dialog().getWindow().getDecorView(), R.id.etName, "Lobby");
        clickDialogButton(R.id.confirm_btn);
        assertEquals(t.getString(R.string.moban_mingcheng_xiugai_chenggong), latestToast());
        click(row(t, 0), R.id.tvEdit);
        menu(1);
        assertTrue(dialogSays(t.getString(R.string.queding_yao_shanchu_moban)));
        clickDialogButton(R.id.confirm_btn);
        idle(100);
        assertEquals(2, ((RecyclerView) t.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Lobby", text(row(t, 0), R.id.tvName));

        int from = m.received.size();
        click(row(t, 0), R.id.tvSet);
        assertTrue(dialogSays(t.getString(R.string.shifou_yingyong_gai_moban)));
        clickDialogButton(R.id.confirm_btn);
        String restartPrompt = t.getString(R.string.shezhi_chenggong) + t.getString(R.string.shebei_xuyao_chongqi);
        idleUntil(() -> dialogSays(restartPrompt), 5000);
        assertFalse(t.loadingDialog.isShowing());
        List<String> sent = new ArrayList<>(Collections.singletonList("60"));
        sent.addAll(Collections.nCopies(9, "64"));
        sent.add("AA");
        assertEquals(sent, words(from));
        assertEquals(Arrays.asList(7, 7, 40, 1), Arrays.asList(m.maxMovingGate, m.maxStillGate, m.holdTime, m.resolution));
        for (int i = 0; i < 9; i++) {
            assertEquals(60 + i, m.movingSens[i]);
            assertEquals(61 + i, m.stillSens[i]);
        }
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> t.disconnectStatusHint.isShowing(), 3000);
        assertEquals("A3", words(from).get(sent.size()));
    }
}
