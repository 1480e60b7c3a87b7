/*
 * Shows one radar device's live person state and distance, reads and resets its settings, and
 * plots its distance history as a spline chart. The device address comes from the launching
 * intent, and every lookup goes to the shared DeviceState from DataAnalysisHelper. Replies arrive
 * as ReceiveInfo events on the EventBus. Every command goes through sendSetValue, which sends a
 * fixed leading command and holds the real one in strWillSendData until the FF01 reply arrives.
 * onResume starts a read; the 7301 reply refreshes the settings views and sends the FE command,
 * and the FE01 reply clears the pending command.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import com.example.hlkradartool.view.AreaAddWindowAddDevice;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Control2412Activity extends BaseActivity implements AAChartView.AAChartViewCallBack, View.OnClickListener {
    private String TAG = "ControlBLEActivity";

    private GPSWIFIBLEListening gpswifibleListening;
    private String strNowDevMac = "";
    private ImageView imgState;
    private RadioButton rbSport, rbStatic;
    private TextView tvLengthValue, tvVerInfo, tvKeepTime, tvSportDoorNum, tvStaticDoorNum, tvTitle;

    /**
     * Holds the command waiting for the FF01 reply. It stays set until the FE01 reply, so a
     * repeated FF01 resends it.
     */
    private String strWillSendData = "";//即将发送的设置命令
    private TextView tvBack;

    public String chartType3;
    //图表对象
    public AAChartView aaChartView;
    //图表模型对象
    public AAChartModel aaChartModel;
    public Object[] data1 = {"10", "20", "30", "40", "50", "60", "70", "80"};
    public Object[] data2 = {"80", "70", "60", "50", "40", "30", "20", "10"};
    private TextView tvMac;
    /**
     * Distance samples plotted by the chart, oldest first. detectionRangeArray trims it so it
     * stays near 120 entries.
     */
    private ArrayList<Integer> detectionRange = new ArrayList<>();

    /**
     * Suppresses the success toast for the query sent automatically by onResume. Only later reads
     * started by the user show the toast.
     */
    private boolean firstQuery = true;

    private AreaAddWindowAddDevice moduleRestart;

    /**
     * Reacts to Bluetooth being switched off or the link dropping by closing any loading dialog
     * and showing the disconnect hint, so the user is not left waiting on a reply that cannot
     * arrive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GPSWIFIBLEListening")) {
                String Listening = intent.getStringExtra("Listening");
                if (Listening.equals("BLUETOOTH")) {
                    // The listening broadcast fires for any Bluetooth change, so the hint is shown
                    // only when the adapter is actually off.
                    if (!gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        disconnectStatusHint.show();
                    }
                }
            }
            if (action.equals("BLEDisconnect")) {//断开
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
        setContentView(R.layout.activity_control_2412_activity);
        // This address filters incoming events and keys every DeviceState lookup and send. The MAC
        // and title views below read BLEListActivity's selected device instead.
        strNowDevMac = getIntent().getStringExtra("address");
        init();
        // Registration comes after init, so the views and chart already exist when the first event
        // is delivered.
        EventBus.getDefault().register(this);
    }

    private void init() {
        gpswifibleListening = new GPSWIFIBLEListening(Control2412Activity.this);


        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        tvMac = findViewById(R.id.tvMac);
        tvMac.setText(BLEListActivity.getInstance().nowSelectDevice.getMACAddress());
        tvTitle = findViewById(R.id.tvTitle);
        // A name the user saved under this MAC takes priority. An empty result falls back to the
        // device's own name.
        String strName = getStringBySharedPreferences("EDIT_BLE_MAC" + BLEListActivity.getInstance().nowSelectDevice.getMACAddress());
        if (strName.equals("")) {
            tvTitle.setText(BLEListActivity.getInstance().nowSelectDevice.getDevName());
        } else {
            tvTitle.setText(strName);
        }

        imgState = findViewById(R.id.imgState);


        rbSport = findViewById(R.id.rbSport);
        rbStatic = findViewById(R.id.rbStatic);

        tvLengthValue = findViewById(R.id.tvLengthValue);

        tvSportDoorNum = findViewById(R.id.tvSportDoorNum);
        tvStaticDoorNum = findViewById(R.id.tvStaticDoorNum);

        tvVerInfo = findViewById(R.id.tvVerInfo);

        tvKeepTime = findViewById(R.id.tvKeepTime);

        findViewById(R.id.tvRead).setOnClickListener(this);
        findViewById(R.id.tvSet).setOnClickListener(this);
        findViewById(R.id.tvDefault).setOnClickListener(this);
        findViewById(R.id.tvReset).setOnClickListener(this);
        findViewById(R.id.tvVerInfo).setOnClickListener(this);

        // Seeds the chart with one point from the stored state, so it draws a line before any live
        // report arrives.
        detectionRange.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getIPushSearchLength());

        aaChartView = findViewById(R.id.aaChartView);
        aaChartView.callBack = this;
        aaChartModel = configureAAChartModel();
        aaChartView.aa_drawChartWithChartModel(aaChartModel);

        IntentFilter filter = new IntentFilter();
        filter.addAction("GPSWIFIBLEListening");
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);
    }


    /**
     * Builds a spline chart over detectionRange with the distance label. The model holds the list
     * the activity keeps appending to.
     */
    AAChartModel configureAAChartModel() {
        chartType3 = getIntent().getStringExtra("chartType");
        aaChartModel = BasicChartComposer
                .configureLineChartAndSplineChartStyle3("spline", detectionRange, getString(R.string.tance_juli));
        aaChartModel.chartType = "spline";
        return aaChartModel;
    }

    /**
     * Shows the settings last parsed into DeviceState. The motion and tiny-motion ranges are shown
     * as "min~max".
     */
    private void updateReadInfo() {
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);

        tvKeepTime.setText(deviceState.getIKeepTime() + "");

        //更新界面
        tvSportDoorNum.setText(deviceState.getMinRangeMotion() + "~" + deviceState.getMaxRangeMotion());
        tvStaticDoorNum.setText(deviceState.getMinTinyMotion() + "~" + deviceState.getMaxTinyMotion());
    }


    private void upDetectionRangeData() {
        AASeriesElement[] aaSeriesElementsArr = new AASeriesElement[]{//AASeriesElement 类型的数组即为 AASeriesElementsArr
                new AASeriesElement().data(detectionRangeArray())
        };
        aaChartView.aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(aaSeriesElementsArr);
    }

    /**
     * Turns the samples into chart points. One sample is added per refresh, so dropping only the
     * oldest when size exceeds 120 brings it back to 120.
     */
    private AADataElement[] detectionRangeArray() {
        if (detectionRange.size() > 120) {
            detectionRange.remove(0);
        }
        int length = detectionRange.size();
        AADataElement[] ADDataElementArr = new AADataElement[length];
        for (int i = 0; i < length; i++) {
            // Divides each value by 100. For example, 250 is plotted as 2.5.
            float yValue = detectionRange.get(i) / 100f;
            AADataElement arrayObjectElement = new AADataElement()
                    .y(yValue);
            ADDataElementArr[i] = arrayObjectElement;
        }
        return ADDataElementArr;
    }

    /*
     * 显示自动上报数据
     * */
    private void updateAutoPushInfo() {
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);

        tvLengthValue.setText(deviceState.getDistance2412() + "");

        // Type values other than 0, 1 and 2 leave the radio buttons and image as they were.
        switch (deviceState.getType2412()) {
            case 0:
                rbSport.setChecked(false);
                rbStatic.setChecked(false);
                imgState.setImageResource(R.drawable.img_human_nobody);
                Log.e(TAG, "updateAutoPushInfo: 绿色图片");
                break;
            case 1:
                rbSport.setChecked(true);
                rbStatic.setChecked(false);
                imgState.setImageResource(R.drawable.img_human_motion);
                Log.e(TAG, "updateAutoPushInfo: 红色图片");
                break;
            case 2:
                rbSport.setChecked(false);
                rbStatic.setChecked(true);
                imgState.setImageResource(R.drawable.img_human_motion_less);

                Log.e(TAG, "updateAutoPushInfo: 粉色图片");
                break;
        }
    }


    @Override
    public void chartViewDidFinishLoad(AAChartView aaChartView) {

    }

    @Override
    public void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack:
                finish();
                break;

            case R.id.tvRead:
                // Same query that onResume sends. Its 7301 reply refreshes the settings views and
                // shows a success toast.
                sendSetValue("FDFCFBFA0200730004030201");
                break;

            case R.id.tvSet:
            // Both the settings button and the version text open the parameter screen for the same
            // device address.
            case R.id.tvVerInfo:
                startActivity(new Intent(mContext, SetParameter2412Activity.class)
                        .putExtra("address", strNowDevMac));
                break;

            case R.id.tvDefault:
                sendSetValue("FDFCFBFA0200A20004030201");
                break;

            case R.id.tvReset:
                // The reset command is only queued after the user confirms in the dialog. Cancel
                // sends nothing.
                moduleRestart = new AreaAddWindowAddDevice(Control2412Activity.this, R.style.dialog_style,
                        getString(R.string.lanya_jijian_duankai), new AreaAddWindowAddDevice.PeriodListener() {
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
        }
    }

    /**
     * Sends the fixed leading command now and keeps value pending. The FF01 branch in
     * onReceiveInfoMessage sends value once the device acknowledges, so calling this again before that
     * replaces the pending command.
     */
    private void sendSetValue(String value) {
        strWillSendData = value;
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400FF00010004030201");
    }

    //页面的任务队列是否执行
    private boolean isShowTask = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Reopening the page re-enables event handling and re-reads the settings without a success
        // toast.
        isShowTask = true;
        firstQuery = true;
        sendSetValue("FDFCFBFA0200730004030201");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, incoming events are dropped rather than queued, so the chart has gaps for
        // that time.
        isShowTask = false;
    }


    //回调触发的方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo receiveInfo) {
        // Events for other connected devices share the bus and must be ignored here.
        if (!receiveInfo.getStrMac().equalsIgnoreCase(strNowDevMac)) {//MAC不一致
            return;
        }
        if (!isShowTask) {//页面退出
            return;
        }

        int iCode = receiveInfo.getICode();
        // Code 0 is a live report. Redraws are limited to one per 500 ms. For example, after a
        // refresh at 1000 ms, a report at 1300 is skipped and one at 1600 is drawn. Skipped
        // reports add no chart point.
        if (iCode == 0) {
            long nowTimeStamp = System.currentTimeMillis();
            if (nowTimeStamp - lastRefreshTimeStamp > 500) {
                lastRefreshTimeStamp = nowTimeStamp;
                //显示实时反馈数据
                updateAutoPushInfo();
                // Appends the latest distance before redrawing, and the redraw trims the list.
                detectionRange.add(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getDistance2412());
                upDetectionRangeData();//感知距离折线图
            }
        } else if (iCode == 1) {
            boolean blStatus = receiveInfo.getBlParam();
            String strMsg = receiveInfo.getStrParam();
            // A failed acknowledgement stops here and keeps strWillSendData pending.
            if (!blStatus) {
                showToast(strMsg + getString(R.string.shezhi_shibai));
                return;
            }

            if (strMsg.equalsIgnoreCase("FF01")) {//接收停止自动上报事件
                // Sends the command held by sendSetValue after the leading command is
                // acknowledged.
                if (!strWillSendData.equalsIgnoreCase("")) {//设置成功后的后续操作
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strWillSendData);
                }
                // A reset ends the connection, so a loading message covers the wait; the broadcast
                // receiver dismisses it on disconnect.
                if (strWillSendData.equalsIgnoreCase("FDFCFBFA0200A30004030201")) {//重置设备的命令
                    loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi));
                }
            } else if (strMsg.equalsIgnoreCase("FE01")) {//接收启动自动上报事件
                // Clearing here keeps a later FF01 from resending an old command.
                strWillSendData = "";
            } else if (strMsg.equalsIgnoreCase("A301")) {

            }
        } else if (iCode == 2) {
            boolean blStatus = receiveInfo.getBlParam();
            String strMsg = receiveInfo.getStrParam();
            if (!blStatus) {//查询指令反馈失败了
                showToast(strMsg + getString(R.string.chaxun_shibai));
                return;
            }

            if (strMsg.equalsIgnoreCase("7301")) {
                updateReadInfo();//更新配置信息到界面

                // The toast is skipped only for the automatic read from onResume.
                if (!firstQuery) {
                    showToast(getString(R.string.chaxun_chenggong));
                }
                firstQuery = false;
                // After every successful read, this restores the mode that the leading command in
                // sendSetValue left, so live reports resume.
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200FE0004030201");//启动雷达
            }
        } else if (iCode == 200) {
            // Code 200 only shows a toast and changes no state.
            showToast(getString(R.string.duqu_peizhi_chenggong));
        }
    }


    /**
     * Starts at 0, so the first live report is always drawn.
     */
    private long lastRefreshTimeStamp = 0L;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        //仍处于连接状态时主动断开
        if (DemoApplication.getInstance().getBleDevLeClass(strNowDevMac) != null) {
            Log.e(TAG, strNowDevMac + ",控制页面即将关闭，主动断开连接-----------");
            DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
        }
        // Closing the hint here keeps the dialog from outliving the activity window.
        if (disconnectStatusHint.isShowing()) {
            disconnectStatusHint.dismiss();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
