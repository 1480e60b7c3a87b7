/*
 * Acts as the launch screen: after a 500 ms pause it either shows the privacy-policy dialog or
 * goes straight to BLEListActivity, finishing itself once it moves on. The dialog appears only
 * while the stored IS_FIRST_POLICY value is 0, and that value is set to 1 as soon as the dialog is
 * shown, so it appears at most once even if the user leaves without choosing. Agreeing initializes
 * the analytics SDK before moving on; declining moves on without it. A separate permission path
 * runs through PermissionsActivity and onActivityResult.
 */
package com.example.hlkradartool.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.example.hlkradartool.R;
import com.example.hlkradartool.util.PermissionsChecker;
import com.example.hlkradartool.util.SharedPreferencesUtil;
import com.example.hlkradartool.view.AreaAddWindowPermission;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FirstActivity extends Activity {
    private String TAG = "FirstActivity";
    private static final int REQUEST_CODE = 0; // 请求码

    // 所需的全部权限
    static final String[] PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,

    };

    private PermissionsChecker mPermissionsChecker; // 权限检测器
    private SharedPreferences sharedPreferences;

    /**
     * Only onResume reads this flag, and it clears it before checkPermission so each setting leads
     * to one check.
     */
    private boolean isRecheckPermission = false;

    private int IS_FIRST_POLICY = 0;

    /**
     * Makes the non-refusal branch of onActivityResult open the device list only the first time it
     * runs.
     */
    private boolean isCheckLogin = true;

    private Date oldDate, newDate;

    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("SmartRoller", MODE_PRIVATE);
        mPermissionsChecker = new PermissionsChecker(this);
        // A stored value of 0 means the policy dialog has not been shown yet.
        IS_FIRST_POLICY = SharedPreferencesUtil.queryIntValue(sharedPreferences, "IS_FIRST_POLICY");
        // The 500 ms delay shows the splash before the policy dialog. UI work is posted back with
        // runOnUiThread because Timer runs on its own thread. The Timer ends with its one task,
        // or when the screen is destroyed before it runs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (IS_FIRST_POLICY == 0) {
                            AreaAddWindowPermission areaAddWindow = new AreaAddWindowPermission(FirstActivity.this, R.style.dialog_style, getString(R.string.shouci_yuedu), new AreaAddWindowPermission.PeriodListener() {
                                @Override
                                public void cancelListener() {
                                    gotoNextActivity();
                                }

                                @Override
                                public void refreshListener() {
                                    DemoApplication.getInstance().initSDK();
                                    gotoNextActivity();
                                }
                            }, "", false, getString(R.string.bu_tonyi), getString(R.string.tong_yi));
                            areaAddWindow.show();
                            SharedPreferencesUtil.keepShared(sharedPreferences, "IS_FIRST_POLICY", 1);
                        } else {
                            gotoNextActivity();
                        }

                    }
                });
            }
        }, 500);

    }

    public void checkPermission() {

        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        } else {
            gotoNextActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRecheckPermission) {
            isRecheckPermission = false;
            checkPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the delayed task if the screen closes within 500 ms, so it cannot post dialog work
        // to a destroyed activity.
        timer.cancel();
    }

    /**
     * 启动全部权限申请页面
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    /**
     * 当应用权限申请页面返回此页面时的回调
     *
     * @param requestCode the request code passed in {@link #startActivityForResult(Intent, int)}
     * @param resultCode  the result code returned by the child activity through its {@link #setResult(int)}
     * @param data        an Intent, which can return result data to the caller (various data can be attached to Intent "extras")
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of 1 from the permission screen ends the start with a toast; any other
        // result or request code moves on to the device list, once.
        if (requestCode == REQUEST_CODE && resultCode == 1) {
            Toast.makeText(this, getString(R.string.queshao_quanxian), Toast.LENGTH_SHORT).show();
            finish();
        } else if (isCheckLogin) {
            isCheckLogin = false;
            gotoNextActivity();

        }
    }

    private void gotoNextActivity() {
        // finish removes this screen, so Back from the device list does not return to it.
        startActivity(new Intent(FirstActivity.this, BLEListActivity.class));
        finish();
    }
}
