/*
 * Test harness (H1): drives the app through its real screens, as a user and Android would.
 *   startToList()          fresh(); modules (RadarSim) + FirmwareServer up; FirstActivity launched; policy
 *                          agreed; returns BLEListActivity once all four modules are listed.
 *   launch()               the same up to FirstActivity (policy dialog not answered yet);
 *                          policyShown(first) tells when its policy dialog is up.
 *   fresh()                new app statics (DemoApplication/screen/helper singletons, EventBus); call it first
 *                          in a test that builds activities itself.
 *   openDevice(key)        taps the list row whose name starts with key (or whose MAC is key), returns the
 *                          screen it opens (resumed).
 *   row(list, key)         that row's view, or null.
 *   next(from)             builds + resumes the activity `from` started last (null if none): pauses `from`
 *                          (destroys it if finishing); FLAG_ACTIVITY_CLEAR_TOP to an activity in the stack
 *                          destroys those above it and resumes it with the intent.
 *   close(a)               destroys a (Back / after finish()) and resumes the one below.
 *   leaveApp(a), returnTo(a)  Home from the top activity a (paused, stopped), and back to it (restarted, resumed).
 *   idle(ms), idleUntil(cond, ms)  run the main looper (10 ms steps of looper time and real time);
 *                          idleUntil fails after ms.
 *   dialog(), clickDialogButton(id), latestToast(), texts(activity or view)
 */
package com.example.hlkradartool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.activity.BLEListActivity;
import com.example.hlkradartool.activity.DemoApplication;
import com.example.hlkradartool.activity.FirstActivity;
import com.example.hlkradartool.host.FirmwareServer;
import com.example.hlkradartool.sim.RadarSim;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Harness {
    /** Classes whose statics outlive a Robolectric test (singletons and "current screen" fields). */
    private static final String[] STATIC_HOLDERS = {"activity.DemoApplication", "activity.BaseActivity",
            "activity.BLEListActivity", "activity.VersionListActivity", "activity.GroundNoiseActivity",
            "http.HttpVolume", "data.ClientManager", "data.DataAnalysisHelper", "dao.DeviceInfoDao",
            "tool.ota.ble.BleManager", "util.auto_test.AutoTestTaskManager"};
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Set<Activity> paused = new HashSet<>();

    public static BLEListActivity startToList() {
        FirstActivity first = launch();
        idleUntil(() -> policyShown(first), 5000);
        clickDialogButton(R.id.confirm_btn);
        BLEListActivity list = (BLEListActivity) next(first);
        RecyclerView rv = list.findViewById(R.id.rvDevice);
        idleUntil(() -> rv.getAdapter().getItemCount() >= 4 && rv.getChildCount() >= 4, 10000);
        return list;
    }

    /** The first-run policy dialog of this FirstActivity is up (a stray timer of an earlier test may show another's). */
    public static boolean policyShown(FirstActivity first) {
        Dialog d = dialog();
        return d != null && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == first;
    }

    public static FirstActivity launch() {
        fresh();
        RadarSim.start();
        try {
            FirmwareServer.start();
        } catch (BindException e) {
            // another run on this machine serves the same catalogue on these ports
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), FirstActivity.class.getName());
        return start(FirstActivity.class, launcher);
    }

    public static void fresh() {
        stack.clear();
        paused.clear();
        try {
            for (String name : STATIC_HOLDERS) {
                Class<?> c = Class.forName("com.example.hlkradartool." + name);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || f.getType().isPrimitive() || f.getType() == String.class) continue;
                    f.setAccessible(true);
                    if (!Modifier.isFinal(m)) {
                        f.set(null, null);
                    } else if (f.getType() == c) {
                        renew(c, f.get(null));
                    }
                }
            }
            Field app = DemoApplication.class.getDeclaredField("demoApplication");
            app.setAccessible(true);
            app.set(null, RuntimeEnvironment.getApplication());
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A final singleton gets the instance fields of a newly made one. */
    private static void renew(Class<?> c, Object singleton) throws ReflectiveOperationException {
        Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object made = ctor.newInstance();
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(singleton, f.get(made));
        }
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        return c.get();
    }

    private static ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) return c;
        }
        return null;
    }

    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<? extends Activity> c = controller(from);
        if (c != null && paused.add(from)) c.pause();
        if (from.isFinishing()) close(from);
        String cls = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(cls)) {
                    while (stack.size() > i + 1) close(stack.get(stack.size() - 1).get());
                    ActivityController<? extends Activity> target = stack.get(i);
                    if (paused.add(target.get())) target.pause();
                    target.newIntent(intent);
                    paused.remove(target.get());
                    target.resume();
                    return target.get();
                }
            }
        }
        try {
            return start(Class.forName(cls).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void close(Activity a) {
        ActivityController<? extends Activity> c = controller(a);
        if (c == null) return;
        boolean top = stack.get(stack.size() - 1) == c;
        if (!paused.remove(a)) c.pause();
        c.stop().destroy();
        stack.remove(c);
        if (top && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (paused.remove(below.get())) below.resume();
        }
    }

    public static void leaveApp(Activity a) {
        if (paused.add(a)) controller(a).pause().stop();
    }

    public static void returnTo(Activity a) {
        if (paused.remove(a)) controller(a).restart().resume();
    }

    public static View row(BLEListActivity list, String key) {
        RecyclerView rv = list.findViewById(R.id.rvDevice);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.tvName)).getText().toString();
            String mac = ((TextView) row.findViewById(R.id.tvMac)).getText().toString();
            if (name.startsWith(key) || mac.equals(key)) return row;
        }
        return null;
    }

    public static Activity openDevice(String key) {
        BLEListActivity list = BLEListActivity.getInstance();
        idleUntil(() -> row(list, key) != null, 10000);
        row(list, key).performClick();
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 10000);
        return next(list);
    }

    public static void idle(long ms) {
        for (long t = 0; t <= ms; t += 10) step();
    }

    public static void idleUntil(BooleanSupplier cond, long ms) {
        for (long t = 0; t <= ms; t += 10) {
            if (cond.getAsBoolean()) return;
            step();
        }
        if (!cond.getAsBoolean()) fail("condition not met within " + ms + " ms");
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void clickDialogButton(int id) {
        dialog().findViewById(id).performClick();
        step();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
