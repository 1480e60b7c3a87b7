/*
 * Screen for one radar device's controls, reached with the device's address in the "address"
 * extra. At creation it fills the header from the device selected in BLEListActivity and sends a
 * fixed command to that address. Replies come back as ReceiveInfo events on EventBus, which move
 * the range seek bar or report a setting's outcome. Moving the seek bar sends a new threshold
 * command, and a broadcast receiver shows a disconnect hint when Bluetooth goes off or the link
 * drops. Leaving the screen unregisters both listeners and, if the device is still held,
 * disconnects it.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.CreateControlData;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.view.MySeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LD2411Activity extends BaseActivity implements View.OnClickListener {

    private String TAG = "LD2411Activity";
    /**
     * Address used both to filter incoming events and as the target of every command sent from
     * this screen; it stays empty until onCreate reads the intent.
     */
    private String strNowDevMac = "";
    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvLog;
    private TextView tvMac;

    private RelativeLayout rlVersion;
    private MySeekBar my_seek;
    private TextView tvLowerLimit;
    private TextView tvUpperLimit;
    private TextView tvVersionInfo;
    private GPSWIFIBLEListening gpswifibleListening;
    /**
     * Both handled actions end the same way: any loading dialog is dismissed first, then the
     * disconnect hint is shown.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("GPSWIFIBLEListening")) {
                String strExtra = intent.getStringExtra("Listening");
                if (strExtra.equals("BLUETOOTH")) {
                    // A Bluetooth broadcast only counts as a disconnect when the adapter is now
                    // off; other Bluetooth changes are ignored.
                    if (!gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        disconnectStatusHint.show();
                    }
                }
            }

            if (action.equals("BLEDisconnect")) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                disconnectStatusHint.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ld_2411);
        // Commands go to this intent address, while the header below is read from
        // BLEListActivity's nowSelectDevice.
        this.strNowDevMac = getIntent().getStringExtra("address");
        init();

        // Registration happens before the first command is sent, so the reply event cannot arrive
        // before this screen is subscribed.
        EventBus.getDefault().register(this);

        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200c50004030201");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GPSWIFIBLEListening");
        intentFilter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, intentFilter);

    }


    private void init() {
        gpswifibleListening = new GPSWIFIBLEListening(this);
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tvTitle);
        tvMac = findViewById(R.id.tvMac);
        tvLog = findViewById(R.id.tvLog);

        rlVersion = findViewById(R.id.rlVersion);
        rlVersion.setOnClickListener(this);

        tvLowerLimit = findViewById(R.id.tvLowerLimit);
        tvUpperLimit = findViewById(R.id.tvUpperLimit);
        tvVersionInfo = findViewById(R.id.tvVersionInfo);


        tvVersionInfo.setText("V " + BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo());

        // Custom names are stored per device under "EDIT_BLE_MAC" plus the MAC; an empty stored
        // name falls back to the device's own name.
        String strName = getStringBySharedPreferences("EDIT_BLE_MAC" + BLEListActivity.getInstance().nowSelectDevice.getMACAddress());

        if (strName.equals(""))
            tvTitle.setText(BLEListActivity.getInstance().nowSelectDevice.getDevName());
        else
            tvTitle.setText(strName);

        tvMac.setText(BLEListActivity.getInstance().nowSelectDevice.getMACAddress());

        my_seek = findViewById(R.id.my_seek);
        // Runs when a seek ends: the two labels are always updated, but a command is only sent
        // after both checks below pass.
        my_seek.setListener(new MySeekBar.OnSeekFinishListener() {
            @Override
            public void seekPos(MySeekBar.CircleIndicator circleIndicatorStart, MySeekBar.CircleIndicator circleIndicatorEnd) {
                Log.e(TAG, "seekPos: \u5de6\u70b9" + circleIndicatorStart.getPoint().getMark() + "\u53f3\u70b9" + circleIndicatorEnd.getPoint().getMark());
                tvLowerLimit.setText(getString(R.string.xia_mengxiang) + circleIndicatorStart.getPoint().getMark());
                tvUpperLimit.setText(getString(R.string.shang_mengxiang) + circleIndicatorEnd.getPoint().getMark());

                // Only send once both limits are known from the device
                if (DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getLowerLimit() == 0 ||
                        DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getUpperLimit() == 0) {
                    return;
                }
                // Skip when the selection matches the device's current limits
                if (DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getLowerLimit() * 10 == circleIndicatorStart.getPoint().getMark() &&
                        DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getUpperLimit() * 10 == circleIndicatorEnd.getPoint().getMark()) {
                    return;
                }
                // setThreshold takes the end (upper) mark first and the start (lower) mark second.
                String control = CreateControlData.Companion.setThreshold(circleIndicatorEnd.getPoint().getMark(), circleIndicatorStart.getPoint().getMark());
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, control);
                Log.e(TAG, "seekPos: \u53d1\u9001\u8bbe\u7f6e\u95e8\u9650\u503c\u7684\u6307\u4ee4");
            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.rlVersion:
                // Opens the version list for this same address, tagged with LD_TYPE "2411".
                startActivity(new Intent(mContext, VersionListActivity.class).putExtra("address", strNowDevMac).putExtra("LD_TYPE", "2411"));
                break;
        }
    }


    private void UpLog(String text) {
        // Newest entry goes on top: the new line is timestamp, ":", text and a line break,
        // followed by the existing log text.
        text = Utils.getNowSystemTimeStamp() + ":" + text + "\n" + tvLog.getText();
        tvLog.setText(text);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo rInfo) {
        // Events for other devices are ignored.
        if (!rInfo.getStrMac().equalsIgnoreCase(strNowDevMac)) {
            return;
        }
        // Events that arrive while the screen is paused are dropped, not queued, so their results
        // are lost.
        if (!isShowTask) {
            return;
        }

        switch (rInfo.getICode()) {
            case 0:
                // Code 0 only adds a log line; which of the two messages appears depends on the
                // device state's getInitiativeThresholdState.
                if (DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getInitiativeThresholdState()) {
                    UpLog(getString(R.string.youren_yuanli));
                } else {
                    UpLog(getString(R.string.youren_kaojin));
                }
                break;
            case 1:
                String strParam = rInfo.getStrParam();
                // Code 1 is acted on only for parameter "C401"; a failure toast shows that
                // parameter in front of the failure text.
                if (strParam.equalsIgnoreCase("C401")) {
                    if (!DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getThresholdState()) {
                        showToast(strParam + getString(R.string.shezhi_shibai));
                    } else {
                        showToast(getString(R.string.shezhi_chenggong));
                        // read the limits back, so the seek bar's check compares with the module's
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200c50004030201");
                    }
                }
                break;
            case 2:
                // Code 2 with "C501" moves the seek bar to the lower and upper limits now held in
                // the device state.
                if (rInfo.getStrParam().equalsIgnoreCase("C501")) {
                    my_seek.setPos(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getLowerLimit(),
                            DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getUpperLimit());
                }
                break;
        }

    }


    /**
     * True only between onResume and onPause; it gates onReceiveInfoMessage.
     */
    private boolean isShowTask = false;

    @Override
    protected void onResume() {
        super.onResume();
        isShowTask = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowTask = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both listeners registered in onCreate are released here, so a destroyed screen gets no
        // more broadcasts or events.
        unregisterReceiver(mReceiver);

        EventBus.getDefault().unregister(this);

        // While the app's link to the device is still held, leaving this page actively
        // disconnects the device.
        if (DemoApplication.getInstance().getBleDevLeClass(strNowDevMac) != null) {
            Log.e(TAG, strNowDevMac + ",\u63a7\u5236\u9875\u9762\u5373\u5c06\u5173\u95ed\uff0c\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5-----------");
            DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
        }

        // The hint dialog is closed so it does not stay attached to the finished activity.
        if (disconnectStatusHint.isShowing()) {
            disconnectStatusHint.dismiss();
        }

    }
}
