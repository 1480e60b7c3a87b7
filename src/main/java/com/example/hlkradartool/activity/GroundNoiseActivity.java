/*
 * Runs a timed ground-noise check for one radar device over BLE. The user enters a delay and a
 * check duration, and two Handler runnables count these down once per second in a loading dialog.
 * During the check phase, each matching data frame from EventBus updates per-gate minimum, maximum
 * and running-sum lists for motion and static energy. The lists start out filled from shared
 * preferences, and the device must be in project mode or a dialog offers to switch it on. The copy
 * button puts the lists on the clipboard as JSON-like text, and Bluetooth loss dismisses the
 * dialog.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.view.AreaAddWindowHint;
import com.example.hlkradartool.view.LoadingDialog;
import com.smart.hlk_b50.adapter.GroudNoiseAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 底噪检测
 */
public class GroundNoiseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the newest instance in onCreate and never cleared, so getInstance returns null before
     * the first creation.
     */
    private static GroundNoiseActivity groundNoiseActivity;

    public static GroundNoiseActivity getInstance() {
        return groundNoiseActivity;
    }

    private String TAG = "GroundNoiseActivity";

    /**
     * Device address from the "address" extra; it keys the shared-preference entries, the
     * device-state lookups and every sendDataByMAC call, and received frames for any other address
     * are ignored.
     */
    private String strNowDevMac = "",//当前连接的设备
            strWillSendData = ""; //将要发送的数据

    private EditText etDelayed, //延时
            etCheckTime; //底噪检测时间

    /**
     * Number of frames accumulated into the sum lists and the divisor for averages in copyData. It
     * starts at 1 so averages loaded from preferences divide by one. It is reset to 0 when the
     * check phase begins, and the first frame then seeds the lists and brings it to 1.
     */
    public int sumReceive = 1;

    private Button butStart, //启动底噪检测
            butCopy; //复制数据按钮

    private TextView tvBack; //返回

    /**
     * Seconds left in the delay and check countdowns, parsed from the inputs and decremented once
     * per tick.
     */
    private int delayed = 0, checkTime = 0;

    private RecyclerView recyclerView;

    /**
     * Each list is indexed by distance gate; the lists are public so other classes can reach them
     * through getInstance.
     */
    public ArrayList<Integer> movementMin = new ArrayList<>(); //运动能量值最小数组

    public ArrayList<Integer> movementMax = new ArrayList<>(); //运动能量值最大数组

    /**
     * After loading from preferences this holds stored averages, but during a check each entry
     * becomes the sum of every frame's value for that gate.
     */
    public ArrayList<Integer> movementSum = new ArrayList<>(); //运动能量值总和数组

    public ArrayList<Integer> staticMin = new ArrayList<>(); //静止能量值最小数组

    public ArrayList<Integer> staticMax = new ArrayList<>(); //静止能量值最大数组

    public ArrayList<Integer> staticSum = new ArrayList<>(); //静止能量值总和数组

    private LoadingDialog loadingDialog;

    private GPSWIFIBLEListening gpswifibleListening;

    private GroudNoiseAdapter groudNoiseAdapter;

    private AreaAddWindowHint areaAddWindowHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ground_noise);
        groundNoiseActivity = this;
        strNowDevMac = getIntent().getStringExtra("address");
        loadingDialog = new LoadingDialog(mContext,
                R.style.dialog_style);
        loadingDialog.setCancelable(false);
        //电源管理
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onResume and released in onPause and onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "WakeLock");
        // init builds preference keys from strNowDevMac, so it must run after the address is read
        // from the intent.
        init();
        // Registration lets onReceiveInfoMessage get ReceiveInfo events until onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        gpswifibleListening = new GPSWIFIBLEListening(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GPSWIFIBLEListening");
        intentFilter.addAction("BLEDisconnect");
        //注册定位，WiFi，蓝牙状况广播
        registerReceiver(mReceiver, intentFilter);
        // Runs after init, so the adapter and the preference keys built there use the address
        // exactly as received, while later sends and the MAC comparison use the comma form.
        strNowDevMac = strNowDevMac.replaceAll("&", ",");
    }

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;


    private void init() {
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        etDelayed = findViewById(R.id.etDelayed);
        etCheckTime = findViewById(R.id.etCheckTime);
        butStart = findViewById(R.id.butStart);
        butStart.setOnClickListener(this);
        butCopy = findViewById(R.id.butCopy);
        butCopy.setOnClickListener(this);
        // Item clicks are ignored.
        groudNoiseAdapter = new GroudNoiseAdapter(strNowDevMac, mContext, new GroudNoiseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String strSport, String strStatic) {

            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
        recyclerView.setAdapter(groudNoiseAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Sizes the list from the adapter's item count before the stored values below are loaded.
        editRvHeight(recyclerView);
        // Loads stored results for gates 0 to 8. A key that is not stored gives an empty string
        // and that gate's entry is skipped, and averages are rounded to int, so "12.6" becomes 13.
        for (int i = 0; i < 9; i++) {
            //运动参数最小值
            String strMovementMin = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "MovementMin" + i);
            //运动参数最大值
            String strMovementMax = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "MovementMax" + i);
            //运动参数平均值
            String strMovementSum = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "MovementAverage" + i);
            if (!strMovementMin.equals("")) {
                movementMin.add(i, Integer.parseInt(strMovementMin));
            }
            if (!strMovementMax.equals("")) {
                movementMax.add(i, Integer.parseInt(strMovementMax));
            }
            if (!strMovementSum.equals("")) {
                movementSum.add(i, Math.round(Float.parseFloat(strMovementSum)));
            }
            //静止参数最小值
            String strStaticMin = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "StaticMin" + i);
            //静止最大值
            String strStaticMax = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "StaticMax" + i);
            //静止平均值
            String strStaticSum = BaseActivity.Companion.getInstance().getStringBySharedPreferences(strNowDevMac + "StaticAverage" + i);
            if (!strStaticMin.equals("")) {
                staticMin.add(i, Integer.parseInt(strStaticMin));
            }
            if (!strStaticMax.equals("")) {
                staticMax.add(i, Integer.parseInt(strStaticMax));
            }
            if (!strStaticSum.equals("")) {
                staticSum.add(i, Math.round(Float.parseFloat(strStaticSum)));
            }
        }
        // Refreshes the list with the loaded values, then checks project mode, which may open a
        // dialog on top.
        groudNoiseAdapter.updateDataInfo();
        isOpenProjectEnable();
    }

    /**
     * Shows the dialog only when the device state reports project mode off. Confirming sends the
     * enable command through sendSetValue, and cancelling closes the screen. The dialog is kept in
     * a field so onClick can tell whether it is still open.
     */
    private void isOpenProjectEnable() {//判断是否开启了工程模式
        if (!DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).isProjectEnable()) {
            areaAddWindowHint = new AreaAddWindowHint(mContext,
                    R.style.dialog_style,
                    getString(R.string.jiance_dakai_gongcheng_moshi),
                    new AreaAddWindowHint.PeriodListener() {
                        @Override
                        public void refreshListener() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //开启工程模式
                                    sendSetValue("FDFCFBFA0200620004030201");
                                }
                            });
                        }

                        @Override
                        public void cancelListener() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    },
                    "",
                    false,
                    getString(R.string.qu_xiao),
                    getString(R.string.liji_dakai));
            areaAddWindowHint.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack://返回
                finish();
                break;
            case R.id.butStart://启动底噪检测
                // Re-checks project mode first; while that dialog is open, the check does not
                // start.
                isOpenProjectEnable();
                if (areaAddWindowHint != null && areaAddWindowHint.isShowing()) {
                    return;
                }
                startCheck();
                break;
            case R.id.butCopy://复制数据
                copyData();
                break;
        }

    }

    private void startCheck() {
        // Both fields must be filled, and parseInt throws NumberFormatException on text that is
        // not an integer.
        if (etDelayed.getText().toString().equals("") || etCheckTime.getText().toString().equals("")) {
            showToast(getString(R.string.shuru_yanshijiance_dizaoshijian));
            return;
        }
        delayed = Integer.parseInt(etDelayed.getText().toString());
        checkTime = Integer.parseInt(etCheckTime.getText().toString());
        // Starts the countdown chain on the Handler; the delay phase always runs before the check
        // phase.
        mHandler.post(delayedRunnable);
    }

    /**
     * Each tick with delayed > 0 shows the remaining seconds, decrements the count and reschedules
     * itself one second later. At zero it clears every list and resets sumReceive so the check
     * starts from empty data, then hands over to checkTimeRunnable. For a delay of 3 the dialog
     * shows 3, 2, 1 over about three seconds before clearing.
     */
    Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            if (delayed > 0) {
                GroundNoiseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.showAndMsg(getString(R.string.yanshi_jiance) +
                                delayed);
                        delayed = delayed - 1;
                        mHandler.postDelayed(delayedRunnable, 1000);
                    }
                });
            } else {
                //清空数据
                movementMin.clear();
                movementMax.clear();
                movementSum.clear();
                staticMin.clear();
                staticMax.clear();
                staticSum.clear();
                sumReceive = 0;
                mHandler.post(checkTimeRunnable);
            }
        }
    };

    /**
     * True only during the check countdown; onReceiveInfoMessage drops frames while it is false,
     * so frames arriving in the delay phase are not counted.
     */
    boolean isChecking = false;
    /**
     * Same countdown pattern as delayedRunnable. With checkTime 5 it shows 5 down to 1, collecting
     * frames for about five seconds, then refreshes the adapter, hides the dialog and stops
     * accumulation.
     */
    Runnable checkTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (checkTime > 0) {
                GroundNoiseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isChecking = true;
                        loadingDialog.showAndMsg(getString(R.string.dizao_jiance) +
                                checkTime);
                        checkTime = checkTime - 1;
                        mHandler.postDelayed(checkTimeRunnable, 1000);
                    }
                });
            } else {
                groudNoiseAdapter.updateDataInfo();
                loadingDialog.dismiss();
                isChecking = false;
            }
        }
    };

    /**
     * Builds one JSON-like object per gate, from 0 up to and including the device's reported gate
     * number. A gate is skipped unless all six lists reach that index. Averages are sum /
     * sumReceive rounded with Math.rint and written as doubles: a sum of 15 over 2 frames gives
     * 7.5, which rint rounds to the even 8.0.
     */
    private void copyData() {
        String data = "";
        for (int i = 0; i < (DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getISportDoorNum() + 1); i++) {
            if ((i < movementMin.size())
                    && (i < movementMax.size())
                    && (i < movementSum.size())
                    && (i < staticMin.size())
                    && (i < staticMax.size())
                    && (i < staticSum.size())
            ) {
                data += "{"
                        + "\"" + getString(R.string.juli_men) + "\":\"" + i + "\"" + ","
                        + "\"" + getString(R.string.yundong_zuixiao_zhi) + "\":\"" + String.valueOf(movementMin.get(i)) + "\"" + ","
                        + "\"" + getString(R.string.yundong_zuida_zhi) + "\":\"" + String.valueOf(movementMax.get(i)) + "\"" + ","
                        + "\"" + getString(R.string.yundong_pingjun_zhi) + "\":\"" + Math.rint(new Double(movementSum.get(i).intValue()) / sumReceive) + "\"" + ","
                        + "\"" + getString(R.string.jingzhi_zuixiao_zhi) + "\":\"" + String.valueOf(staticMin.get(i)) + "\"" + ","
                        + "\"" + getString(R.string.jingzhi_zuida_zhi) + "\":\"" + String.valueOf(staticMax.get(i)) + "\"" + ","
                        + "\"" + getString(R.string.jingzhi_pingjun_zhi) + "\":\"" + Math.rint(new Double(staticSum.get(i).intValue()) / sumReceive) + "\""
                        + "}" + ",";
            }
        }
        // An empty result means no gate qualified; otherwise the trailing comma is cut and the
        // objects are wrapped as "data=[...]".
        if (data.length() > 1) {
            data = data.substring(0, data.length() - 1);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里
            cm.setText("data=[" + data + "]");
            showToast(getString(R.string.fuzhi_chenggong));
            Log.e(TAG, "copyData: 复制出来的数据data=[" + data + "]");
        } else {
            showToast(getString(R.string.meiyoushujubunengfuzhi));
        }
    }

    /**
     * 设置参数
     */
    private void sendSetValue(String value) {
        // Stores the given command and first sends a fixed one; when the device answers "FF01",
        // onReceiveInfoMessage sends the stored command.
        strWillSendData = value;
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400FF00010004030201");
    }

    /**
     * Runs on the main thread for each ReceiveInfo. Code 0 frames are accumulated only while the
     * loading dialog is up and isChecking is true, so frames outside a check are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo receiveInfo) {
        if (!receiveInfo.getStrMac().equalsIgnoreCase(strNowDevMac)) {
            return;
        }
        if (receiveInfo.getICode() == 0) {
            if (!loadingDialog.isShowing()) {
                return;
            }
            if (!isChecking) {
                return;
            }
            //获取运动的能量值
            calculateMovementValue();
            //获取静止的能量值
            calculateStaticValue();
            sumReceive++;
            return;
        }
        if (receiveInfo.getICode() == 1) {//发送数据后产生的响应
            boolean blParam = receiveInfo.getBlParam();
            String strData = receiveInfo.getStrParam();
            // A failed reply shows the reply data with a failure message and stops there.
            if (!blParam) {
                showToast(strData + getString(R.string.shezhi_shibai));
                return;
            }
            // This reply answers the fixed command sent by sendSetValue and triggers the stored
            // command if one was set.
            if (strData.equalsIgnoreCase("FF01")) {
                if (!strWillSendData.equalsIgnoreCase("")) {
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strWillSendData);
                }
                return;
            }
            // Confirms project mode, then sends the same fixed command that onResume sends.
            if (strData.equalsIgnoreCase("6201")) {
                showToast(getString(R.string.gongcheng_moshi_yi_dakai));
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
                return;
            }
            return;
        }
    }

    /**
     * The first frame after clearing seeds min, max and sum with that frame's values; later frames
     * update each gate. For example, frames [10,20] then [5,30] give min [5,20], max [10,30] and
     * sum [15,50]. The loop runs over the frame's length, so the lists must already hold at least
     * that many entries.
     */
    private void calculateMovementValue() {//计算运动的能量值
        if ((movementMin.size() == 0) || (movementMax.size() == 0) || (movementSum.size() == 0)) {
            movementMin.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject());
            movementMax.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject());
            movementSum.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject());
            return;
        }
        for (int i = 0; i < DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().size(); i++) {
            if (movementMin.get(i) > DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().get(i)) {
                movementMin.set(i, DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().get(i));
            }
            if (movementMax.get(i) < DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().get(i)) {
                movementMax.set(i, DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().get(i));
            }
            int sum = movementSum.get(i) + DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject().get(i);
            movementSum.set(i, sum);
        }
    }

    /**
     * Applies the same seeding and per-gate min, max and sum update as calculateMovementValue to
     * the static energy list.
     */
    private void calculateStaticValue() {
        if ((staticMin.size() == 0) || (staticMax.size() == 0) || (staticSum.size() == 0)) {
            staticMin.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject());
            staticMax.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject());
            staticSum.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject());
            return;
        }
        for (int i = 0; i < DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().size(); i++) {
            if (staticMin.get(i) > DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().get(i)) {
                staticMin.set(i, DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().get(i));
            }
            if (staticMax.get(i) < DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().get(i)) {
                staticMax.set(i, DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().get(i));
            }
            int sum = staticSum.get(i) + DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject().get(i);
            staticSum.set(i, sum);
        }
    }

    /**
     * 由于recyclerview的itemview高度是0，在这里就设置了
     */
    private void editRvHeight(RecyclerView rv) {
        // Builds and binds a throwaway view holder for position 1 and measures it at the list's
        // current width with unbounded height. It then sets the list height to item count times
        // that height, so 9 items of 60 px give 540 px.
        RecyclerView.Adapter adapter = rv.getAdapter();
        int count = adapter.getItemCount();
        if (count > 0) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(1));
            adapter.onBindViewHolder(holder, 1);
            View listItem = holder.itemView;
            listItem.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
            listItem.layout(1, 1, listItem.getMeasuredWidth(), listItem.getMeasuredHeight());
            listItem.setDrawingCacheEnabled(true);
            listItem.buildDrawingCache();
            int newHeight = listItem.getMeasuredHeight();
            rv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, count * newHeight));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a fixed command to the device each time the screen comes to the front, before
        // taking the wake lock.
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
        // Holds a full wake lock while this screen is in front so the screen stays on during long
        // checks; it is released in onPause.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removing both runnables stops a running countdown from touching the dialog after the
        // screen is gone.
        mHandler.removeCallbacks(delayedRunnable);
        mHandler.removeCallbacks(checkTimeRunnable);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        //注销定位，WiFi，蓝牙状常广播
        unregisterReceiver(mReceiver);
    }

    /**
     * Reacts to two actions. A GPSWIFIBLEListening broadcast whose "Listening" extra is
     * "BLUETOOTH" counts only when the adapter is now off, while BLEDisconnect always counts. In
     * either case the loading dialog is closed if showing and the disconnect hint is shown.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GPSWIFIBLEListening") && (intent.getStringExtra("Listening").equals("BLUETOOTH"))) {
                if (!gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    disconnectStatusHint.show();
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

}
