/*
 * Robolectric tests that start the app from its launcher activity and follow it through the
 * first-run dialog, the permission screen and the device list, using the Harness helpers. Each
 * test begins with launch() or startToList(), which reset the app's statics and start the
 * simulated modules. A screen that an activity starts is built only when next() or openDevice() is
 * called, so a test can make assertions between a start request and the new screen. Time passes
 * only through idle() and idleUntil(), in 10 ms steps of looper time.
 */
package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hlkradartool.activity.BLEListActivity;
import com.example.hlkradartool.activity.BaseActivity;
import com.example.hlkradartool.activity.Control2412Activity;
import com.example.hlkradartool.activity.ControlBLEActivity;
import com.example.hlkradartool.activity.FirstActivity;
import com.example.hlkradartool.activity.LD2411Activity;
import com.example.hlkradartool.activity.OTAInfoActivity;
import com.example.hlkradartool.activity.PermissionsActivity;
import com.example.hlkradartool.activity.VersionListActivity;
import com.example.hlkradartool.sim.RadarSim;
import com.example.hlkradartool.sim.SimModule;
import com.example.hlkradartool.view.AreaAddWindowPermission;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Start and first-run policy, permission screen, device list. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Looks through the logs Robolectric captured under tag "UMConfigure" for any message that
     * starts with "init".
     */
    private static boolean analyticsStarted() {
        return ShadowLog.getLogsForTag("UMConfigure").stream().anyMatch(l -> l.msg.startsWith("init"));
    }

    @Test
    public void policyShownOnceAndAgreeingStartsAnalytics() {
        // startToList() returns only after the policy is agreed and four rows are listed, so
        // analytics must have started by then.
        BLEListActivity list = startToList();
        assertTrue(analyticsStarted());
        // texts() collects the shown, non-empty TextViews of a row depth-first, so the order must
        // be name, MAC, RSSI; a module with rssi -60 gives "RSSI: -60 dBm".
        for (String prefix : new String[]{"HLK-LD2410B", "HLK-LD2412", "HLK-LD2411"}) {
            SimModule m = RadarSim.module(prefix);
            assertEquals(Arrays.asList(m.name, m.mac, "RSSI: " + m.rssi + " dBm"), texts(row(list, prefix)));
        }
        // The agreement from the first run has to survive launch()'s reset of statics: 700 ms
        // later, no dialog belongs to this new activity and it goes straight to the list.
        FirstActivity again = launch();
        idle(700);
        assertFalse(policyShown(again));
        assertTrue(next(again) instanceof BLEListActivity);
    }

    @Test
    public void decliningThePolicyStillLeadsToTheList() {
        FirstActivity first = launch();
        idleUntil(() -> policyShown(first), 5000);
        assertTrue(dialog() instanceof AreaAddWindowPermission);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(first.getString(R.string.shouci_yuedu)));
        // Cancelling still starts the list; the finishing FirstActivity is destroyed inside
        // next(), and no "init" message is logged.
        clickDialogButton(R.id.cancel_btn);
        assertTrue(next(first) instanceof BLEListActivity);
        assertTrue(first.isDestroyed());
        assertFalse(analyticsStarted());
    }

    @Test
    public void permissionScreenAsksForMissingOnesAndDenialClosesTheApp() {
        FirstActivity first = launch();
        idleUntil(() -> policyShown(first), 5000);
        // With only fine location granted, the permission screen must request the remaining
        // permissions and leave that one out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        first.checkPermission();
        Activity perm = next(first);
        assertTrue(perm instanceof PermissionsActivity);
        String[] asked = shadowOf(perm).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked.length > 0 && !Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Every requested permission is denied, which must make the screen finish with result code
        // 1.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        perm.onRequestPermissionsResult(0, asked, denied);
        assertTrue(perm.isFinishing());
        assertEquals(1, shadowOf(perm).getResultCode());
        // That result is passed back to the first activity by hand, which must show the
        // R.string.queshao_quanxian toast and finish.
        shadowOf(first).receiveResult(perm.getIntent(), 1, null);
        assertEquals(first.getString(R.string.queshao_quanxian), latestToast());
        assertTrue(first.isFinishing());
    }

    @Test
    public void tapOpensEachModelsScreenWithItsAddressAndLeavingItUnlinks() {
        BLEListActivity list = startToList();
        // a module that does not answer: the user is told, and the scan runs again
        RadarSim.module("HLK-LD2411").reachable = false;
        // Tapping the unreachable module must end in the R.string.lianjie_shibai toast, a
        // dismissed loading dialog and a new LE scan callback.
        row(list, "HLK-LD2411").performClick();
        idleUntil(() -> list.getString(R.string.lianjie_shibai).equals(latestToast()), 10000);
        assertFalse(list.loadingDialog.isShowing());
        idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 5000);
        // The module is made reachable again so the loop below can open it.
        RadarSim.module("HLK-LD2411").reachable = true;

        // Each model prefix is paired with the screen it must open; only the LD2450 screen also
        // gets an "LD_TYPE" extra.
        Object[][] cases = {{"HLK-LD2410B", ControlBLEActivity.class}, {"HLK-LD2412", Control2412Activity.class},
                {"HLK-LD2411", LD2411Activity.class}, {"HLK-LD2450", VersionListActivity.class}};
        for (Object[] c : cases) {
            Activity screen = openDevice((String) c[0]);
            assertEquals(c[1], screen.getClass());
            assertEquals(RadarSim.module((String) c[0]).mac, screen.getIntent().getStringExtra("address"));
            if (screen instanceof VersionListActivity) assertEquals("2450", screen.getIntent().getStringExtra("LD_TYPE"));
            idle(300);
            close(screen);
            // Closing the screen must unlink the module within 3 s, or the next iteration would
            // start while it is still connected.
            idleUntil(() -> !RadarSim.module((String) c[0]).isConnected(), 3000);
        }
        Activity control = openDevice("HLK-LD2410B");
        assertEquals(ControlBLEActivity.class, control.getClass());
        assertTrue(RadarSim.module("HLK-LD2410B").isConnected());
        // tapped within the 3 s the list waits before it scans again: no scan starts behind the screen
        idle(3500);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // back on the list, a module in upgrade mode drops the link and advertises its upgrade flag
        close(control);
        RadarSim.module("HLK-LD2450").logic.upgradeMode = true;
        RadarSim.module("HLK-LD2450").dropLink();
        // The 4 s pause lets the list pick up the advertised upgrade flag, so the same tap now
        // opens OTAInfoActivity instead of VersionListActivity.
        idle(4000);
        assertEquals(OTAInfoActivity.class, openDevice("HLK-LD2450").getClass());
    }

    @Test
    public void renamedModuleShowsItsNameInListAndTitle() {
        BLEListActivity list = startToList();
        // A long press opens the rename dialog that contains etName.
        row(list, "HLK-LD2410B").performLongClick();
        ((EditText) dialog().findViewById(R.id.etName)).setText("Hall door");
        clickDialogButton(R.id.confirm_btn);
        idle(100);
        assertFalse(dialog().isShowing());
        // row() matches by name prefix, so the row is now found under the new name.
        assertNotNull(row(list, "Hall door"));
        Activity control = openDevice("Hall door");
        assertEquals("Hall door", ((TextView) control.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void linkDropAndBluetoothOffBringUpTheDisconnectHint() {
        BLEListActivity list = startToList();
        BaseActivity control = (BaseActivity) openDevice("HLK-LD2410B");
        idle(300);
        RadarSim.module("HLK-LD2410B").dropLink();
        // The disconnect hint belongs to BaseActivity and must appear within 3 s, with
        // R.string.lanya_yi_duankai among its texts.
        idleUntil(() -> control.disconnectStatusHint.isShowing(), 3000);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(list.getString(R.string.lanya_yi_duankai)));
        clickDialogButton(R.id.confirm_btn);
        // assertSame requires the existing list to be brought back; next() does that only through
        // its FLAG_ACTIVITY_CLEAR_TOP branch, and otherwise it builds a new one.
        assertSame(list, next(control));
        assertTrue(control.isDestroyed());

        BaseActivity control2412 = (BaseActivity) openDevice("HLK-LD2412");
        idle(300);
        BluetoothAdapter.getDefaultAdapter().disable();
        // The adapter is disabled and the state-change broadcast is also sent by hand; the hint
        // must appear, and tvBleHint must show on the list.
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleUntil(() -> control2412.disconnectStatusHint.isShowing(), 3000);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvBleHint).getVisibility());
    }
}
