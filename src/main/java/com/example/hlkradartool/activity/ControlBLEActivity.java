/*
 * Drives the control screen for one radar device over BLE. It takes the device address from the
 * launching intent, shows the device's state as held by DataAnalysisHelper, and sends hex commands
 * through BLEListActivity. Most commands go through sendSetValue, which parks the command in
 * strWillSendData and first sends a fixed preamble; onReceiveInfoMessage sends the parked command
 * once a reply with FF01 arrives, then closes each exchange with a fixed follow-up command.
 * Auto-pushed updates (code 0) refresh four charts and the target-state widgets at most once every
 * 500 ms. Events are handled only between onResume and onPause, and onDestroy disconnects the
 * device if it is still connected.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.curve.AAChartModel;
import com.example.hlkradartool.curve.AAChartView;
import com.example.hlkradartool.curve.AAMoveOverEventMessageModel;
import com.example.hlkradartool.curve.AAOptionsModel.AADataElement;
import com.example.hlkradartool.curve.AASeriesElement;
import com.example.hlkradartool.curve.BasicChartComposer;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.DeviceState;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.view.AreaAddWindowAddDevice;
import com.example.hlkradartool.view.AreaAddWindowHint;
import com.example.hlkradartool.view.AreaConfirmWindowHint;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * BLE设备控制页面，查询、设置、读取配置、恢复出厂设置、雷达重启、折线图展示，数据刷新等功能的页面
 */
public class ControlBLEActivity extends BaseActivity implements AAChartView.AAChartViewCallBack, View.OnClickListener {
    private String TAG = "ControlBLEActivity";
    private TextView tvBack, tvTitle, tvMac, tvVerInfo, tvLengthValue,
            tvSportDoorNum, tvStaticDoorNum, tvKeepTime;
    /**
     * MAC of the device this screen controls, taken from the intent extra "address"; incoming
     * events are matched against it case-insensitively, and every command is addressed to it.
     */
    private String strNowDevMac = "";
    // UI
    private AreaConfirmWindowHint areaConfirmWindowHint;
    private GPSWIFIBLEListening gpswifibleListening;
    private AreaAddWindowAddDevice moduleRestart;
    private FrameLayout flSelectSetMove;
    private LinearLayout llSetMove, llFactoryRecovery, llPhotosensitive;
    private ImageView imgState;
    private Switch swProject;
    private RadioButton rbSport, rbStatic;
    public AAChartView aaChartView1, aaChartView2, aaChartView3, aaChartView4;
    public AAChartModel aaChartModel1, aaChartModel2, aaChartModel3, aaChartModel4;
    /**
     * Series for chart 1 (motionTarget against motionSensitivity) and chart 2 (staticTarget
     * against staticSensitivity); the target lists are refilled from device state on every
     * refresh, while the sensitivity lists are refilled only by initData(true).
     */
    private ArrayList<Integer> motionTarget = new ArrayList<>();
    private ArrayList<Integer> motionSensitivity = new ArrayList<>();
    private ArrayList<Integer> staticTarget = new ArrayList<>();
    private ArrayList<Integer> staticSensitivity = new ArrayList<>();
    /**
     * Rolling sample windows for charts 3 and 4; each accepted auto-push appends one value, and
     * the array builders trim them to at most 120 points.
     */
    private ArrayList<Integer> detectionRange = new ArrayList<>();
    private ArrayList<Integer> photosensitive = new ArrayList<>();
    /**
     * Command waiting to be sent after the preamble's FF01 reply; it also marks which step of the
     * read chain is running, and an empty string means nothing is pending.
     */
    private String strWillSendData = "";
    /**
     * Set only when the A201 reply arrives, so the confirm dialog's button sends the restart
     * command just once and then clears it.
     */
    private boolean isRestart = false;//重启命令
    private boolean isOpenEngineering=false;//是否开启工程模式
    public String chartType;
    public String chartType2;
    public String chartType3;
    public String chartType4;
    public Object[] data1 = new Object[]{
            "10", "20", "30", "40", "50", "60", "70", "80"};
    public Object[] data2 = new Object[]{"80", "70", "60", "50", "40", "30", "20", "10"};

    //接收系统的传过来的设备断开广播，监听蓝牙和位置权限
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GPSWIFIBLEListening")) {
                String strListening = intent.getStringExtra("Listening");
                if (strListening.equals("BLUETOOTH")) {
                    if (!gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        disconnectStatusHint.show();
                    }
                }
            }
            if (action.equals("BLEDisconnect")) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                disconnectStatusHint.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_ble_activity);

        strNowDevMac = getIntent().getStringExtra("address");
        init();
        EventBus.getDefault().register(this);
    }

    private void init() {
        gpswifibleListening = new GPSWIFIBLEListening(this);
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        tvMac = findViewById(R.id.tvMac);
        // The MAC label and the title come from BLEListActivity's selected device, not from the
        // intent address.
        tvMac.setText(BLEListActivity.getInstance().nowSelectDevice.getMACAddress());
        tvTitle = findViewById(R.id.tvTitle);

        // A name the user saved under "EDIT_BLE_MAC" plus the MAC takes priority; an empty result
        // falls back to the device's own name.
        String strTemp = getStringBySharedPreferences("EDIT_BLE_MAC" + BLEListActivity.getInstance().nowSelectDevice.getMACAddress());
        if (strTemp.equals("")) {
            tvTitle.setText(BLEListActivity.getInstance().nowSelectDevice.getDevName());
        } else {
            tvTitle.setText(strTemp);
        }

        imgState = findViewById(R.id.imgState);
        rbSport = findViewById(R.id.rbSport);
        rbStatic = findViewById(R.id.rbStatic);
        tvLengthValue = findViewById(R.id.tvLengthValue);
        tvSportDoorNum = findViewById(R.id.tvSportDoorNum);
        tvStaticDoorNum = findViewById(R.id.tvStaticDoorNum);
        tvVerInfo = findViewById(R.id.tvVerInfo);
        tvKeepTime = findViewById(R.id.tvKeepTime);

        swProject = findViewById(R.id.swProject);
        // The tag is true only between a finger release and the next checked change, so checked
        // changes made by code (updateAutoPushInfo calls setChecked) never send a command.
        swProject.setTag(false);
        llPhotosensitive = findViewById(R.id.llPhotosensitive);

        findViewById(R.id.tvRead).setOnClickListener(this);
        findViewById(R.id.tvSet).setOnClickListener(this);
        findViewById(R.id.tvDefault).setOnClickListener(this);
        findViewById(R.id.tvReset).setOnClickListener(this);
        findViewById(R.id.tvVerInfo).setOnClickListener(this);


        swProject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The tag is cleared before sending, so one touch sends at most one command; the
                // on and off positions each send their own fixed command through the preamble
                // path.
                if ((boolean) swProject.getTag()) {
                    swProject.setTag(false);
                    if (isChecked) {
                        sendSetValue("FDFCFBFA0200620004030201");
                    } else {
                        sendSetValue("FDFCFBFA0200630004030201");
                    }
                }
            }
        });
        swProject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning false lets the switch still handle the touch itself; the tag is set on
                // release, before the switch toggles and fires onCheckedChanged.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    swProject.setTag(true);
                }
                return false;
            }
        });
        // 运动目标数据展示
        motionTarget.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject());
        motionSensitivity.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getSportDoorSPLList());
        aaChartView1 = findViewById(R.id.aaChartView1);
        aaChartView1.callBack = this;

        // 静止目标数据展示
        staticTarget.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject());
        staticSensitivity.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getStaticDoorSPLList());
        aaChartView2 = findViewById(R.id.aaChartView2);
        aaChartView2.callBack = this;

        // 测量距离展示
        detectionRange.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getIPushSearchLength());
        aaChartView3 = findViewById(R.id.aaChartView3);
        aaChartView3.callBack = this;
        aaChartModel3 = configureAAChartModel3();
        aaChartView3.aa_drawChartWithChartModel(aaChartModel3);

        // 光敏展示
        photosensitive.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitive());
        aaChartView4 = findViewById(R.id.aaChartView4);
        aaChartView4.callBack = this;
        aaChartModel4 = configureAAChartModel4();
        aaChartView4.aa_drawChartWithChartModel(aaChartModel4);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GPSWIFIBLEListening");
        intentFilter.addAction("BLEDisconnect");
        // Unregistered in onDestroy; registering it here ties its lifetime to the activity.
        registerReceiver(mReceiver, intentFilter);

        flSelectSetMove = findViewById(R.id.flSelectSetMove);
        flSelectSetMove.setOnClickListener(this);

        llSetMove = findViewById(R.id.llSetMove);
        llSetMove.setOnClickListener(this);
        llFactoryRecovery = findViewById(R.id.llFactoryRecovery);
        llFactoryRecovery.setOnClickListener(this);
        // Confirm dialog shown after the A201 reply; its button sends the restart command straight
        // to the device, without the preamble step.
        areaConfirmWindowHint = new AreaConfirmWindowHint(this, R.style.dialog_style, getString(R.string.cangshu_shezhi_chengong), new AreaConfirmWindowHint.PeriodListener() {
            @Override
            public void refreshListener() {
                if (isRestart) {
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200A30004030201");
                    loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi));
                    isRestart = false;
                }
            }

            @Override
            public void cancelListener() {

            }
        });
    }

    /**
     * 配置图表模型一的对应运动目标的属性
     */

    AAChartModel configureAAChartModel1() {
        chartType = getIntent().getStringExtra("chartType");
        aaChartModel1 = BasicChartComposer.configureLineChartAndSplineChartStyle("spline", motionTarget, motionSensitivity, getString(R.string.yundong_mubiao), getString(R.string.lingming_du));
        aaChartModel1.chartType = "spline";
        return aaChartModel1;
    }

    /**
     * 配置图标模块二的静止目标的属性
     */
    AAChartModel configureAAChartModel2() {
        // Same as chart 1, but built from staticTarget and staticSensitivity; the stored
        // aaChartModel2 plays the same "already drawn" role.
        chartType2 = getIntent().getStringExtra("chartType");
        aaChartModel2 = BasicChartComposer.configureLineChartAndSplineChartStyle2("spline", staticTarget, staticSensitivity, getString(R.string.jingzhi_mubiao), getString(R.string.lingming_du));
        aaChartModel2.chartType = "spline";
        return aaChartModel2;
    }

    /**
     * 配置图表模型三的测量距离的属性
     */
    AAChartModel configureAAChartModel3() {
        chartType3 = getIntent().getStringExtra("chartType");
        aaChartModel3 = BasicChartComposer.configureLineChartAndSplineChartStyle3("spline", detectionRange, getString(R.string.tance_juli));
        aaChartModel3.chartType = "spline";
        return aaChartModel3;
    }

    /**
     * 配置图表模型四的光敏的属性
     */
    AAChartModel configureAAChartModel4() {
        chartType4 = getIntent().getStringExtra("chartType");
        aaChartModel4 = BasicChartComposer.configureLineChartAndSplineChartStyle3("spline", photosensitive, getString(R.string.guang_min));
        aaChartModel4.chartType = "spline";
        return aaChartModel4;
    }
    /**
     * 更新 Chart 图表里的数据来达到动态刷新曲线的目的
     */
    private void upProjectData() {
        // Only replaces series data without redrawing; each configureSeriesDataArray call first
        // runs initData(false), which refills the list passed to it from device state.
        AASeriesElement[] series1 = {
                new AASeriesElement()
                        .data(configureSeriesDataArray(motionTarget))//data对应的是数组
        };
        Log.e("更新工程模式数据的方法", new Gson().toJson(motionTarget));
        aaChartView1.aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(series1);

        AASeriesElement[] series2 = {
                new AASeriesElement()
                        .data(configureSeriesDataArray(staticTarget))//data对应的是数组
        };
        aaChartView2.aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(series2);
    }

    /**
     * The initData(false) call clears and refills both target lists before the loop reads
     * arrayList, so the points always match the latest device state; on the first call it may also
     * draw charts 1 and 2. Each Integer becomes a float through its text, for example 35 becomes
     * 35.0.
     */
    private AADataElement[] configureSeriesDataArray(ArrayList<Integer> arrayList) {
        initData(false);
        // 创建 aaDataElements 数组元素,这是你想要展示折线图上面的数据的数组。整型和浮点型都可以
        int size = arrayList.size();
        AADataElement[] aaDataElements = new AADataElement[size];
        for (int i = 0; i < aaDataElements.length; i++) {
            aaDataElements[i] = new AADataElement().y(Float.parseFloat(arrayList.get(i).toString()));
        }
        return aaDataElements;
    }

    /**
     * Fills the text fields answered by the 6101 read reply; it is called only from the read chain
     * in onReceiveInfoMessage.
     */
    private void updateReadInfo() {
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);

        tvKeepTime.setText(deviceState.getIKeepTime() + "");
        tvSportDoorNum.setText(deviceState.getISportDoorNum() + "");
        tvStaticDoorNum.setText(deviceState.getIStaticDoorNum() + "");
    }

    private void upDetectionRangeData() {
        AASeriesElement[] series3 = {
                new AASeriesElement()
                        .data(detectionRangeArray())//data对应的是数组
        };
        aaChartView3.aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(series3);
    }

    private  AADataElement[] detectionRangeArray() {
        // Removes one point per call; since each accepted push adds one, a list of 121 drops back
        // to 120.
        if (detectionRange.size() > 120)
            detectionRange.remove(0);
        // 创建 aaDataElements 数组元素,这是你想要展示折线图上面的数据的数组。整型和浮点型都可以
        int size = detectionRange.size();
        AADataElement[] aaDataElements = new AADataElement[size];
        for (int i = 0; i < aaDataElements.length; i++) {
            // Each stored value is divided by 100 before plotting, so a stored 250 is drawn as
            // 2.5.
            float fTemp = ((float) detectionRange.get(i)) / 100;
            aaDataElements[i] = new AADataElement().y(fTemp);
        }
        return aaDataElements;
    }

    private void upDetePhotosensitiveData() {
        AASeriesElement[] series4 = {
                new AASeriesElement()
                        .data(photosensitiveArray())
        };
        // 只刷新数据,不做图表重绘时使用 AAChartView 控件实例对象的 aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray 方法
        aaChartView4.aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(series4);
    }

    private  AADataElement[] photosensitiveArray() {
        // Same 120-point cap as detectionRange, but values are plotted unscaled.
        if (photosensitive.size() > 120)
            photosensitive.remove(0);
        // 创建 aaDataElements 数组元素,这是你想要展示折线图上面的数据的数组。整型和浮点型都可以
        int size = photosensitive.size();
        AADataElement[] aaDataElements = new AADataElement[size];
        for (int i = 0; i < aaDataElements.length; i++) {
            float fTemp = ((float) photosensitive.get(i));
            aaDataElements[i] = new AADataElement().y(fTemp);
        }
        return aaDataElements;
    }

    /**
     * Called for every accepted auto-push; it mirrors the device state into the switch, the
     * photosensitive panel, the distance text and the target icon.
     */
    private void updateAutoPushInfo() {
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);
        // The photosensitive panel is shown only when project mode is on and Utils.contrastVersion
        // returns true for the fixed version string against the device's version.
        // A release that did not toggle the switch leaves its tag set; a change made here clears it
        // first, so it sends nothing.
        if (swProject.isChecked() != deviceState.isProjectEnable()) swProject.setTag(false);
        swProject.setChecked(deviceState.isProjectEnable());
        if (deviceState.isProjectEnable()&&Utils.contrastVersion("2.01.23020208", BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo()))
            llPhotosensitive.setVisibility(View.VISIBLE);
        else
        {
            llPhotosensitive.setVisibility(View.GONE);
            // Clearing on hide means that when the panel comes back, its chart restarts from new
            // samples instead of old ones.
            photosensitive.clear();
        }
        tvLengthValue.setText(deviceState.getIPushSearchLength() + "");

        // Only states 0 to 3 change the widgets; any other value leaves the radio buttons and icon
        // as they were.
        switch (deviceState.getIPushTargetState()) {
            case 0://无目标
                rbSport.setChecked(false);
                rbStatic.setChecked(false);
                imgState.setImageResource(R.drawable.img_human_nobody);
                Log.e(TAG, "updateAutoPushInfo: 绿色图片");
                break;
            case 1://运动目标
                rbSport.setChecked(true);
                rbStatic.setChecked(false);
                imgState.setImageResource(R.drawable.img_human_motion);
                Log.e(TAG, "updateAutoPushInfo: 红色图片");
                break;
            case 2://静止目标
                rbSport.setChecked(false);
                rbStatic.setChecked(true);
                imgState.setImageResource(R.drawable.img_human_motion_less);
                Log.e(TAG, "updateAutoPushInfo: 粉色图片");
                break;
            case 3://运动+静止目标
                rbSport.setChecked(true);
                rbStatic.setChecked(true);
                imgState.setImageResource(R.drawable.img_human_motion);
                Log.e(TAG, "updateAutoPushInfo: 红色图片");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.llSetMove:
                startActivity(new Intent(mContext, SetParameterActivity.class)
                        .putExtra("address", strNowDevMac));
                break;
            case R.id.llFactoryRecovery:
                // Factory reset from this row asks first; tvDefault below sends the same command
                // with no dialog.
                areaAddWindowHint.setMsgAndShow(getString(R.string.queding_huifu_chuchang_shezhi), new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        sendSetValue("FDFCFBFA0200A20004030201");
                    }

                    @Override
                    public void cancelListener() {

                    }
                }, false, getString(R.string.qu_xiao), getString(R.string.que_ding));
                break;
            case R.id.flSelectSetMove:
                flSelectSetMove.setVisibility(View.GONE);
                break;
            case R.id.tvDefault:
                sendSetValue("FDFCFBFA0200A20004030201");
                break;
            case R.id.tvRead:
                sendSetValue("FDFCFBFA0200610004030201");
                break;
            case R.id.tvReset:
                // The restart command is sent through the preamble path only after the user
                // confirms in this dialog.
                moduleRestart = new AreaAddWindowAddDevice(this, R.style.dialog_style,  getString(R.string.lanya_jijian_duankai), new AreaAddWindowAddDevice.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        sendSetValue("FDFCFBFA0200A30004030201");
                    }

                    @Override
                    public void cancelListener() {

                    }
                }, false, "", "");
                moduleRestart.show();
                break;
            case R.id.tvSet:
            // Both views only reveal the flSelectSetMove overlay, and tapping the overlay hides it
            // again.
            case R.id.tvVerInfo:
                flSelectSetMove.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Overwrites any pending command, so if it is called twice before the FF01 reply, only the
     * later command is sent.
     */
    private void sendSetValue(String data) {
        strWillSendData = data;
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400FF00010004030201");
    }

    /**
     * True only while the activity is resumed; onReceiveInfoMessage ignores every event while it
     * is false.
     */
    private boolean isShowTask = false;

    @Override
    protected void onResume() {
        super.onResume();
        isShowTask = true;
        // Each resume starts the read chain again: preamble, then the 6101 read, then the A0
        // query, then the closing command.
        sendSetValue("FDFCFBFA0200610004030201");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowTask = false;
    }

    /**
     * Used to throttle auto-push redraws to one per 500 ms.
     */
    private long lastRefreshTimeStamp = 0; // 上次刷新时间戳

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo receiveInfo) {
        if (receiveInfo.getStrMac().equalsIgnoreCase(strNowDevMac) && isShowTask) {
            int iCode = receiveInfo.getICode();
            if (iCode == 1) {
                boolean blParam = receiveInfo.getBlParam();
                String strParam = receiveInfo.getStrParam();
                if (blParam) {
                    // FF01 answers the preamble: the parked command is sent now, and for the
                    // restart command the loading dialog is shown as well.
                    if (strParam.equalsIgnoreCase("FF01")) {
                        if (!strWillSendData.equalsIgnoreCase(""))
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strWillSendData);
                        if (strWillSendData.equalsIgnoreCase("FDFCFBFA0200A30004030201")) {
                            loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi));
                        }
                    } else if (strParam.equalsIgnoreCase("FE01")) {

                    } else if (strParam.equalsIgnoreCase("A201")) {
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong) + getString(R.string.shebei_xuyao_chongqi), getString(R.string.liji_chongqi));
                        BLEListActivity.getInstance().nowSelectDevice.setStrCtrPwd("HiLink");
                        isRestart = true;
                    } else if(strParam.equalsIgnoreCase("6201")){
                        showToast(getString(R.string.gongcheng_moshi_yi_dakai));
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
                    } else if(strParam.equalsIgnoreCase("6301")){
                        showToast(getString(R.string.gongcheng_moshi_yi_guanbi));
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
                    } else {
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
                    }
                    // Runs after every successful code 1 reply, including the FF01 one, rebuilding
                    // charts 1 and 2 and refilling all four series lists.
                    initData(true);
                } else {
                    showToast(strParam + getString(R.string.shezhi_shibai));
                }
            } else if (iCode == 2) {
                boolean blParam = receiveInfo.getBlParam();
                String strParam = receiveInfo.getStrParam();
                if (blParam) {
                    // Read chain: the 6101 reply is accepted only while the read command is
                    // pending; it fills the text fields and moves strWillSendData on to the A0
                    // query, whose A001 reply clears it and sends the closing command.
                    if (strWillSendData.equalsIgnoreCase("FDFCFBFA0200610004030201") && strParam.equalsIgnoreCase("6101")) {
                        updateReadInfo();

                        strWillSendData = "FDFCFBFA0200A00004030201";
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200A00004030201");
                    } else if (strWillSendData.equalsIgnoreCase("FDFCFBFA0200A00004030201") && strParam.equalsIgnoreCase("A001")) {
                        strWillSendData = "";
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");
                    }
                } else {
                    // Failed queries raise a toast unless the parameter is AB01 or AE01, which
                    // fail silently.
                    if (!strParam.equals("AB01") && !strParam.equals("AE01")) {
                        showToast(strParam + getString(R.string.chaxun_shibai));
                    }
                }
            } else if (iCode == 0) {
                long nowTime = System.currentTimeMillis(); // 当前时间戳
                // For example, with pushes at 0, 300 and 600 ms after the last accepted one, only
                // the 600 ms push is handled, because 300 is not more than 500.
                if (nowTime - lastRefreshTimeStamp > 500) {
                    lastRefreshTimeStamp = nowTime;
                    updateAutoPushInfo();
                    upProjectData();//绘制工程模式的数据
                    // A new sample is added before each redraw so the chart shows it at once; the
                    // array builder then trims the window.
                    detectionRange.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getIPushSearchLength());//供测量距离的数组中新增一个测量距离的数据
                    upDetectionRangeData();//绘制测量距离的数据
                    photosensitive.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitive());
                    upDetePhotosensitiveData();//绘制光敏的数据
                }
            } else if (iCode == 200) {
                showToast(getString(R.string.duqu_peizhi_chenggong));
            }
        }
    }
    /**
     * With isAll true, both sensitivity lists are refilled and charts 1 and 2 are fully redrawn.
     * With isAll false, only the target lists are refilled, and a chart is drawn only on its first
     * time, when its model is still null.
     */
    private void initData(boolean isAll) {
        motionTarget.clear();
        motionTarget.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushSportCapacityListByProject());
        if (isAll) {
            motionSensitivity.clear();
            motionSensitivity.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getSportDoorSPLList());
            configureAAChartModel1();
            aaChartView1.aa_drawChartWithChartModel(configureAAChartModel1());
        } else if (aaChartModel1 == null) {
            // This early return also skips refilling staticTarget, so chart 2 is not drawn before
            // chart 1 has sensitivity data.
            if (motionSensitivity.size() < 1)
                return;
            configureAAChartModel1();
            aaChartView1.aa_drawChartWithChartModel(aaChartModel1);
        }

        staticTarget.clear();
        staticTarget.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPushStatiCapacityListByProject());
        if (isAll) {
            staticSensitivity.clear();
            staticSensitivity.addAll(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getStaticDoorSPLList());
            configureAAChartModel2();
            aaChartView2.aa_drawChartWithChartModel(aaChartModel2);
        } else if (aaChartModel2 == null) {
            if (staticSensitivity.size() < 1)
                return;
            configureAAChartModel2();
            aaChartView2.aa_drawChartWithChartModel(aaChartModel2);
        }
    }

    /**
     * Undoes onCreate in reverse: EventBus and the receiver are unregistered, then the device is
     * disconnected if it is still connected, so leaving this screen ends the BLE session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);

        // The app still holds a link to the device: it is disconnected actively
        if (DemoApplication.getInstance().getBleDevLeClass(strNowDevMac) != null) {
            Log.e(TAG, strNowDevMac + ",控制页面即将关闭，主动断开连接-----------");
            DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
        }
        if (disconnectStatusHint.isShowing())
            disconnectStatusHint.dismiss();
    }

    /**
     * These chart and pointer callbacks are required by the implemented interfaces and do nothing
     * here.
     */
    @Override
    public void chartViewDidFinishLoad(AAChartView aaChartView) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel) {

    }
}
