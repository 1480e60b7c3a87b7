/*
 * Robolectric tests for the LD2412 control and parameters screens and the LD2411 screen, each
 * driving a simulated module and counting the frames it logged. sent counts frames whose four
 * characters from index 12 match a word. open2412 waits for the first FE00, so each LD2412 test
 * starts after the screen's first read. Checks go back and forth between module fields, screen
 * text, toasts and dialogs; click idles 300 ms after each press so posted handlers have run.
 */
package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hlkradartool.activity.BLEListActivity;
import com.example.hlkradartool.activity.Control2412Activity;
import com.example.hlkradartool.activity.LD2411Activity;
import com.example.hlkradartool.activity.SetParameter2412Activity;
import com.example.hlkradartool.activity.VersionListActivity;
import com.example.hlkradartool.sim.ModuleLogic;
import com.example.hlkradartool.sim.RadarSim;
import com.example.hlkradartool.sim.SimModule;
import com.example.hlkradartool.view.MySeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LD2412 control and parameters, LD2411 thresholds and log. */
@RunWith(RobolectricTestRunner.class)
public class Ld2412Test {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static long sent(ModuleLogic m, String word) {
        // Counts over every frame received, not from a mark, so expected counts add up across the
        // whole test.
        return m.received.stream().filter(f -> f.startsWith(word, 12)).count();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(300);
    }

    private static Control2412Activity open2412(ModuleLogic m) {
        Control2412Activity c = (Control2412Activity) openDevice("HLK-LD2412");
        // Returns once exactly one FE00 frame has reached the module.
        idleUntil(() -> sent(m, "FE00") == 1, 3000);
        return c;
    }

    @Test
    public void control2412ReadsFollowsReportsResetsAndRestarts() {
        startToList();
        ModuleLogic m = RadarSim.module("HLK-LD2412").logic;
        // Hold time 9 set before opening must be shown; the ranges 30~600 and 30~400 come from the
        // module, and opening draws no toast.
        m.holdTime = 9;
        Control2412Activity c = open2412(m);
        assertEquals("9", text(c, R.id.tvKeepTime));
        assertEquals("30~600", text(c, R.id.tvSportDoorNum));
        assertEquals("30~400", text(c, R.id.tvStaticDoorNum));
        assertNull(latestToast());

        // State 2 with distance 250 checks still, not moving, and adds 2.5 to the chart.
        m.targetState = 2;
        m.detectionDistance = 250;
        idleUntil(() -> text(c, R.id.tvLengthValue).equals("250"), 2000);
        assertTrue(((RadioButton) c.findViewById(R.id.rbStatic)).isChecked());
        assertFalse(((RadioButton) c.findViewById(R.id.rbSport)).isChecked());
        assertEquals(2.5f, c.aaChartModel.series[0].data[c.aaChartModel.series[0].data.length - 1].y, 0);

        click(c, R.id.tvRead);
        assertEquals(c.getString(R.string.chaxun_chenggong), latestToast());
        // tvDefault sends A200 once and the module's hold time returns to 5.
        click(c, R.id.tvDefault);
        assertEquals(1, sent(m, "A200"));
        assertEquals(5, m.holdTime);

        click(c, R.id.tvSet);
        close((SetParameter2412Activity) next(c));
        // Opening and closing parameters raises the FE00 count from 1 to 3, and the control screen
        // then shows 5.
        idleUntil(() -> sent(m, "FE00") == 3, 2000);
        assertEquals("5", text(c, R.id.tvKeepTime));

        click(c, R.id.tvReset);
        // Cancelling reset sends no A300; confirming sends one, then the disconnect hint shows
        // with the loading dialog hidden.
        clickDialogButton(R.id.cancel_btn);
        idle(300);
        assertEquals(0, sent(m, "A300"));
        click(c, R.id.tvReset);
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> sent(m, "A300") == 1, 2000);
        idleUntil(() -> c.getDisconnectStatusHint().isShowing(), 2000);
        assertFalse(c.getLoadingDialog().isShowing());
    }

    @Test
    public void parameters2412CheckSetReadBackPasswordBaudAndReset() {
        startToList();
        ModuleLogic m = RadarSim.module("HLK-LD2412").logic;
        Control2412Activity c = open2412(m);
        // maxMotion 700, set after the control screen opened, must reach the parameters screen's
        // read.
        m.maxMotion = 700;
        click(c, R.id.tvSet);
        SetParameter2412Activity p = (SetParameter2412Activity) next(c);
        idleUntil(() -> text(p, R.id.edMaxRangeMotion).equals("700"), 2000);

        int[] fields = {R.id.edMinRangeMotion, R.id.edMaxRangeMotion, R.id.edMinTinyMotion, R.id.edMaxTinyMotion, R.id.edKeepTime};
        // Each row but the last moves one field of 30, 717, 30, 425, 0 one step to 29, 718, 426,
        // 65536 or -1, or puts a minimum above its maximum. Each such row must draw
        // R.string.canshu_bu_hefa. The last row draws no toast and goes out once as 6700.
        String[][] values = {{"29", "717", "30", "425", "0"}, {"30", "718", "30", "425", "0"}, {"30", "717", "29", "425", "0"},
                {"30", "717", "30", "426", "0"}, {"30", "717", "30", "425", "65536"}, {"30", "717", "30", "425", "-1"},
                {"301", "300", "30", "425", "0"}, {"30", "717", "201", "200", "0"}, {"40", "717", "35", "425", "65535"}};
        for (String[] v : values) {
            for (int i = 0; i < 5; i++) ((EditText) p.findViewById(fields[i])).setText(v[i]);
            // Toasts are reset so latestToast sees only this click, and null means none was shown.
            ShadowToast.reset();
            click(p, R.id.btnKeepTime);
            assertEquals(v[0].equals("40") ? null : p.getString(R.string.canshu_bu_hefa), latestToast());
        }
        idleUntil(() -> m.maxMotion == 717, 2000);
        assertEquals(1, sent(m, "6700"));
        assertArrayEquals(new int[]{40, 717, 35, 425, 65535}, new int[]{m.minMotion, m.maxMotion, m.minTiny, m.maxTiny, m.holdTime});
        // The accepted write ends in a dialog with R.string.liji_chongqi; after cancelling, the
        // control screen shows 40~717, 35~425 and 65535.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(p.getString(R.string.liji_chongqi)));
        clickDialogButton(R.id.cancel_btn);
        close(p);
        idleUntil(() -> text(c, R.id.tvSportDoorNum).equals("40~717"), 2000);
        assertEquals("35~425", text(c, R.id.tvStaticDoorNum));
        assertEquals("65535", text(c, R.id.tvKeepTime));

        click(c, R.id.tvSet);
        SetParameter2412Activity q = (SetParameter2412Activity) next(c);
        idleUntil(() -> text(q, R.id.edMinRangeMotion).equals("40"), 2000);
        // "abc12" draws the toast and sends nothing; "Abc123" sends one A900, sets the module
        // password and the selected device's stored password, and opens a dialog.
        for (String pwd : new String[]{"abc12", "Abc123"}) {
            ((EditText) q.findViewById(R.id.edCtrPwd)).setText(pwd);
            click(q, R.id.btnSetCtrPwd);
        }
        assertEquals(q.getString(R.string.shuru_kongzhi_mima), latestToast());
        assertEquals(1, sent(m, "A900"));
        assertEquals("Abc123", m.password);
        assertEquals("Abc123", BLEListActivity.getInstance().nowSelectDevice.getStrCtrPwd());
        clickDialogButton(R.id.confirm_btn);
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // else the shadow fires the listener twice
        ((Spinner) q.findViewById(R.id.spinnerBtl)).setSelection(5);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        idleUntil(() -> m.baudIndex == 5, 2000);
        idle(300);
        clickDialogButton(R.id.cancel_btn);
        // Sending the password again after the cancelled baud prompt gives a second A900 and
        // another dialog.
        click(q, R.id.btnSetCtrPwd);
        idleUntil(() -> sent(m, "A900") == 2 && dialog().isShowing(), 2000);
        clickDialogButton(R.id.confirm_btn); // a plain success after a declined restart restarts nothing

        click(q, R.id.tvReset);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(q.getString(R.string.queding_huifu_chuchang_shezhi)));
        clickDialogButton(R.id.cancel_btn);
        click(q, R.id.tvReset);
        // Confirming reset sends A200 once and restores maxMotion 600; A300 goes only after the
        // following dialog is confirmed, with A100 then counted once.
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> m.maxMotion == 600 && dialog().isShowing(), 2000);
        assertEquals(1, sent(m, "A200"));
        assertEquals(0, sent(m, "A300"));
        clickDialogButton(R.id.confirm_btn);
        idleUntil(() -> sent(m, "A300") == 1, 2000);
        assertEquals(1, sent(m, "A100"));
    }

    private static void drag(MySeekBar bar, float x) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up all fall at the same x, mid-height and the same time, so the bar
            // sees one press at x.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        idle(300);
    }

    @Test
    public void ld2411ThresholdsSeekBarLogAndVersionRow() {
        startToList();
        SimModule s = RadarSim.module("HLK-LD2411");
        // The module keeps 70 and the screen shows ten times that, 700; the lower limit shows 300,
        // and opening sends no C400.
        s.logic.upperLimit = 70;
        LD2411Activity a = (LD2411Activity) openDevice("HLK-LD2411");
        idleUntil(() -> text(a, R.id.tvUpperLimit).equals(a.getString(R.string.shang_mengxiang) + 700), 3000);
        assertEquals(a.getString(R.string.xia_mengxiang) + 300, text(a, R.id.tvLowerLimit));
        assertEquals(0, sent(s.logic, "C400"));

        MySeekBar bar = a.findViewById(R.id.my_seek);
        // Dragging to the far right gives upper limit 100 with lower still 30.
        drag(bar, bar.getWidth());
        idleUntil(() -> s.logic.upperLimit == 100, 2000);
        assertEquals(30, s.logic.lowerLimit);
        assertEquals(a.getString(R.string.shezhi_chenggong), latestToast());
        // the upper thumb back to the value first read is still sent
        float r = bar.getHeight() / 4f;
        drag(bar, r + 700 * (bar.getWidth() - 2 * r) / 1000);
        idleUntil(() -> s.logic.upperLimit == 70, 2000);
        assertEquals(a.getString(R.string.shang_mengxiang) + 700, text(a, R.id.tvUpperLimit));
        // Dragging to 0 shows 0 and sends a third C400, but the toast is "C401" plus
        // R.string.shezhi_shibai and the module keeps 30.
        drag(bar, 0);
        assertEquals(a.getString(R.string.xia_mengxiang) + 0, text(a, R.id.tvLowerLimit));
        assertEquals(3, sent(s.logic, "C400"));
        assertEquals("C401" + a.getString(R.string.shezhi_shibai), latestToast());
        assertEquals(30, s.logic.lowerLimit);

        // Two reports, the second with leaving set, add exactly two log lines, each ending with a
        // colon and the string asserted for it.
        s.pushReport();
        s.logic.leaving = true;
        s.pushReport();
        idle(300);
        String[] log = text(a, R.id.tvLog).split("\n");
        assertEquals(2, log.length);
        assertTrue(log[0].endsWith(":" + a.getString(R.string.youren_yuanli)));
        assertTrue(log[1].endsWith(":" + a.getString(R.string.youren_kaojin)));

        // The version row starts VersionListActivity with LD_TYPE "2411".
        click(a, R.id.rlVersion);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VersionListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2411", i.getStringExtra("LD_TYPE"));
    }
}
