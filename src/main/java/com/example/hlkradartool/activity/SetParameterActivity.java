/*
 * Lets the user read and change the settings of one radar device connected over Bluetooth LE.
 * Every command is a hex frame sent with BLEListActivity.getInstance().sendDataByMAC to the MAC
 * address passed in the "address" extra. Replies come back as ReceiveInfo events on the main
 * thread and are handled only while the screen is resumed. Each reply refreshes the views from the
 * shared DeviceState and often sends the next request, so one frame sent in onResume drives a
 * chain of reads. Touch listeners and view tags make sure that only user taps send commands, not
 * the code that fills in the views.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.dao.Template;
import com.example.hlkradartool.data.BleDevType;
import com.example.hlkradartool.data.CreateControlData;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.DeviceState;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.http.NewAppInfoCache;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.view.AreaAddWindowHint;
import com.example.hlkradartool.view.AreaConfirmWindowHint;
import com.example.hlkradartool.view.AreaEditTemplateNameWindow;
import com.example.hlkradartool.view.AreaExperienceWindowHint;
import com.smart.hlk_b50.adapter.SetDataListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetParameterActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = "SetParameterActivity";

    private RecyclerView recyclerView;
    private EditText edSportSPL;
    private EditText edStaticSPL;
    private TextView tvDoorNum;
    private SeekBar seekBarNum;
    private EditText edKeepTime;
    private RelativeLayout llVersion;
    private TextView tvVersionInfo;
    private Spinner spinnerBtl;
    private RelativeLayout rlCtrPwd;//隐藏设置密码界面
    private EditText edCtrPwd;//控制密码
    private RadioGroup radioGroup;//工作模式值
    private RadioButton radioButton02;
    private RadioButton radioButton075;
    private RadioGroup rgPhotosensitive;//光敏开关
    private RadioButton rbPhotosensitiveClose;//关闭
    private RadioButton rbPhotosensitiveLow;//低触发
    private RadioButton rbPhotosensitiveHigh;//高触发
    private EditText edPhotosensitive;//光敏
    private RelativeLayout rlExperience;
    private RelativeLayout rlPhotosensitive1;//光敏
    private RelativeLayout rlPhotosensitive2;//光敏

    private RelativeLayout rlFrequent;
    private TextView tvFrequentTip;
    private RadioGroup rgFrequent;
    private RadioButton rbFrequentHigh;
    private RadioButton rbFrequentLow;

    private SetDataListAdapter setDataListAdapter;
    private GPSWIFIBLEListening gpswifibleListening;
    /**
     * Holds the "address" extra from the starting intent. It is the target of every send, the
     * filter for incoming replies, and the prefix of the shared-preference keys read in
     * sendAverage.
     */
    private String strNowDevMac = "";
    /**
     * Passed to SetDataListAdapter. The AB01 reply sets it to 0.2 when the device reports "0100"
     * and to 0.75 otherwise.
     */
    private float juli = 0.75f;//当前距离

    /**
     * Set by the AA01, A101 and AD01 success replies. The confirm dialog's positive action checks
     * it, so the extra frame is sent only after one of those changes and only once.
     */
    private boolean isRestart = false;
    private AreaConfirmWindowHint areaConfirmWindowHint;

    private RelativeLayout llGroundNoise;
    private LinearLayout llReference;//底噪来源参考
    private TextView tvSaveTemplate;//保存模板
    private AreaExperienceWindowHint areaExperienceWindowHint;

    private Button butAverage;
    private Button butMax;
    private Button butSmart;
    private Button butTemplateManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_parameter);

        // The address must be read before init(), because the listeners and the adapter built
        // there capture strNowDevMac.
        strNowDevMac = getIntent().getStringExtra("address");
        init();
        // Registered after init() so that no ReceiveInfo event can reach the handler before its
        // views exist. It must be unregistered in onDestroy.
        EventBus.getDefault().register(this);
        gpswifibleListening = new GPSWIFIBLEListening(this);

        // The two broadcasts this receiver listens for trigger the disconnect hint in mReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GPSWIFIBLEListening");
        intentFilter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, intentFilter);

        strNowDevMac = strNowDevMac.replaceAll("&",",");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the gate in onReceiveInfoMessage. Replies that arrive while another screen is in
        // front are ignored.
        isShowTask = true;
        // Sends the first frame of the read chain on every resume. Its FF01 reply sends the next
        // frame, and each later reply continues the chain down to AE01.
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400FF00010004030201");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowTask = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate. Leaving one out would keep this activity
        // subscribed after it is gone.
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        Log.e(TAG, "onDestroy:关闭页面 查询失败" );
    }

    private void init(){
        // One shared success dialog that many replies reuse through setMsgAndShow. Its positive
        // action sends a fixed frame only when isRestart was set by a reply.
        areaConfirmWindowHint = new AreaConfirmWindowHint(this, R.style.dialog_style,
                getString(R.string.cangshu_shezhi_chengong) , new AreaConfirmWindowHint.PeriodListener(){

            @Override
            public void refreshListener() {
                if(isRestart){
                    // Clearing isRestart afterwards means a later plain success message will not
                    // send this frame again.
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200A30004030201" );
                    loadingDialog.showAndMsg(getString(R.string.zhengzai_chongqi));
                    isRestart = false;
                }
            }

            @Override
            public void cancelListener() {
                isRestart = false;
            }
        });


        recyclerView = findViewById(R.id.recyclerView);
        edSportSPL = findViewById(R.id.edSportSPL);
        edStaticSPL = findViewById(R.id.edStaticSPL);
        seekBarNum = findViewById(R.id.seekBarNum);
        tvDoorNum = findViewById(R.id.tvDoorNum);
        edKeepTime = findViewById(R.id.edKeepTime);
        tvVersionInfo = findViewById(R.id.tvVersionInfo);
        spinnerBtl = findViewById(R.id.spinnerBtl);
        rlCtrPwd = findViewById(R.id.rlCtrPwd);
        edCtrPwd = findViewById(R.id.edCtrPwd);
        radioGroup = findViewById(R.id.radioGroup);
        radioButton02 = findViewById(R.id.radioButton02);
        radioButton075 = findViewById(R.id.radioButton075);
        // A tag is set to true only by a user touch in onTouchListener. The group listener sends a
        // command only for a true tag, so calling setChecked from code sends nothing.
        radioButton02.setTag(false);
        radioButton075.setTag(false);
        rgPhotosensitive = findViewById(R.id.rgPhotosensitive);
        rbPhotosensitiveClose = findViewById(R.id.rbPhotosensitiveClose);
        rbPhotosensitiveLow = findViewById(R.id.rbPhotosensitiveLow);
        rbPhotosensitiveHigh = findViewById(R.id.rbPhotosensitiveHigh);
        edPhotosensitive = findViewById(R.id.edPhotosensitive);
        rlExperience = findViewById(R.id.rlExperience);
        rlExperience.setOnClickListener(this);
        // Fills the password field with the value last stored on the selected device. The A901
        // reply updates that stored value after a change.
        edCtrPwd.setText(BLEListActivity.getInstance().nowSelectDevice.getStrCtrPwd());
        rlPhotosensitive1 = findViewById(R.id.rlPhotosensitive1);
        rlPhotosensitive2 = findViewById(R.id.rlPhotosensitive2);
        llVersion = findViewById(R.id.llVersion);

        //里程碑版本，低于此版本的不升级不支持
        if(Utils.contrastVersion("2.01.23020208", BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo())){
            rlPhotosensitive1.setVisibility(View.VISIBLE);
            rlPhotosensitive2.setVisibility(View.VISIBLE);
        }else{
            rlPhotosensitive1.setVisibility(View.GONE);
            rlPhotosensitive2.setVisibility(View.GONE);
        }

        rlFrequent = findViewById(R.id.rlFrequent);
        tvFrequentTip = findViewById(R.id.tvFrequentTip);
        rgFrequent = findViewById(R.id.rgFrequent);
        rbFrequentHigh = findViewById(R.id.rbFrequentHigh);
        rbFrequentLow = findViewById(R.id.rbFrequentLow);
        // Same touch gate as the range radio buttons. The AE01 reply later sets both tags to true
        // once it has loaded the frequency state.
        rbFrequentLow.setTag(false);
        rbFrequentHigh.setTag(false);

        //里程碑版本，低于此版本的不升级不支持
        if(Utils.contrastVersion("2.01.23021610", BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo())){
            rlFrequent.setVisibility(View.VISIBLE);
        }else {
            rlFrequent.setVisibility(View.GONE);
        }

        findViewById(R.id.llVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the version list for this device, fixing LD_TYPE to "2410".
                startActivity(new Intent(mContext, VersionListActivity.class)
                        .putExtra("address",strNowDevMac).putExtra("LD_TYPE","2410"));
            }
        });

        // Position 0 sends nothing. A Spinner reports its first selection when it is laid out, so
        // opening the screen does not send a frame. Positions 1 to 8 each send a frame that
        // differs from the others in a single byte.
        spinnerBtl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //设置波特率
                switch (i) {
                    case 1:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100010004030201");
                        break;
                    case 2:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100020004030201");
                        break;
                    case 3:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100030004030201");
                        break;
                    case 4:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100040004030201");
                        break;
                    case 5:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100050004030201");
                        break;
                    case 6:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100060004030201");
                        break;
                    case 7:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100070004030201");
                        break;
                    case 8:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400A100080004030201");
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Both buttons share onTouchListener, which turns a real tap into a true tag that the
        // group listener below consumes.
        radioButton02.setOnTouchListener(onTouchListener);
        radioButton075.setOnTouchListener(onTouchListener);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.e(TAG, "setOnCheckedChangeListener.onCheckedChanged!!!!!!!!!!!!!!!!" );
                // Only the button whose tag is true sends, and its tag is reset first, so one tap
                // sends exactly one frame. Any checked id other than radioButton02 falls to the
                // radioButton075 branch.
                if(i == R.id.radioButton02){
                    if(Boolean.valueOf(radioButton02.getTag().toString())){
                        radioButton02.setTag(false);
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400AA00010004030201");
                    }
                }else if(Boolean.valueOf(radioButton075.getTag().toString())){
                    radioButton075.setTag(false);
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400AA00000004030201");
                }
            }
        });

        seekBarNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e(TAG, "onProgressChanged!" );
                tvDoorNum.setText(""+i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e(TAG, "onStopTrackingTouch!" );
                String strDoorNum = tvDoorNum.getText().toString();
                String strKeepTime = edKeepTime.getText().toString();
                if(strDoorNum.equalsIgnoreCase("") || strKeepTime.equalsIgnoreCase("")){
                    return;
                }
                // Keep time must fit in 0 to 65535, the range of an unsigned 16-bit value. For
                // example, 70000 shows the chixu_shijian toast and sends nothing.
                if(Integer.parseInt(edKeepTime.getText().toString()) > 65535 || Integer.parseInt(edKeepTime.getText().toString()) < 0){
                    showToast(getString(R.string.chixu_shijian));
                    return;
                }

                int iL = Integer.parseInt(strDoorNum);
                int iR = Integer.parseInt(strKeepTime);
                String strMessage = CreateControlData.Companion.setFromDoorAndKeepTime(iL,iR);
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,strMessage );
            }
        });

        // Each row reports its own index and its two values through onItemClick. This builds a
        // per-row frame that ends in a 6401 reply.
        setDataListAdapter = new SetDataListAdapter(juli, strNowDevMac,
                mContext, new SetDataListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id, String strMov, String strStatic) {
                // An empty field in either column sends nothing, which also keeps Integer.parseInt
                // from seeing an empty string.
                if(strMov.equalsIgnoreCase("") || strStatic.equalsIgnoreCase("")){
                    return;
                }
                int iI = Integer.parseInt(strMov);
                int iJ = Integer.parseInt(strStatic);

                String strMessage = CreateControlData.Companion.setFromDoorSPL(id,iI,iJ);
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,strMessage );
            }

            @Override
            public void onEditWatchListener() {
                // The adapter calls back so the activity can hide the keyboard.
                SetParameterActivity.this.hideSoftInputFromWindow();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(setDataListAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list gets a fixed height of one measured row times the row count, so it can sit
        // inside the page without scrolling on its own.
        editRvHeight(recyclerView);

        findViewById(R.id.tvBack).setOnClickListener(this);
        findViewById(R.id.tvReset).setOnClickListener(this);
        findViewById(R.id.btnSetCtrPwd).setOnClickListener(this);//控制密码
        findViewById(R.id.btnSetAllSPL).setOnClickListener(this);
        findViewById(R.id.btnKeepTime).setOnClickListener(this);
        findViewById(R.id.btnPhotosensitive).setOnClickListener(this);//光敏

        // Fills the seek bar, keep time and rows from the DeviceState already cached for this MAC,
        // before any reply arrives.
        updateReadInfo();

        areaExperienceWindowHint = new AreaExperienceWindowHint(this, R.style.dialog_style,
                new AreaExperienceWindowHint.PeriodListener(){
                    @Override
                    public void refreshListener() {
                        //这里要跳转到检测最新版本的页面
                        DeviceState tDeviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);
                        // Opens the OTA screen with the firmware version cached in DeviceState and
                        // a fixed firmwareCode of 0x37.
                        startActivity(new Intent(mContext,NewOTAInfoActivity.class)
                                .putExtra("address",strNowDevMac)
                                .putExtra("verInfo",tDeviceState.getStrFirmwareVer())
                                .putExtra("firmwareCode", 0x37));
                    }
                    @Override
                    public void cancelListener() {}
                });

        rbFrequentLow.setOnTouchListener(onTouchListener);
        rbFrequentHigh.setOnTouchListener(onTouchListener);
        //光频频率选择
        rgFrequent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.e(TAG, "setOnCheckedChangeListener.onCheckedChanged!!!!!!!!!!!!!!!!" );
                if(i == R.id.rbFrequentLow){
                    if(Boolean.valueOf(rbFrequentLow.getTag().toString())){
                        rbFrequentLow.setTag(false);
                        String strMsg = CreateControlData.Companion.setFrequent(
                                DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveState(),
                                DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveThresholdValue(), "00");
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strMsg);
                    }
                }else if(Boolean.valueOf(rbFrequentHigh.getTag().toString())){
                    rbFrequentHigh.setTag(false);
                    String strMsg = CreateControlData.Companion.setFrequent(
                            DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveState(),
                            DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveThresholdValue(), "01");
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strMsg);
                }
            }
        });

        llGroundNoise = findViewById(R.id.llGroundNoise);
        llGroundNoise.setOnClickListener(this);
        llReference = findViewById(R.id.llReference);
        llReference.setOnClickListener(this);
        tvSaveTemplate = findViewById(R.id.tvSaveTemplate);
        tvSaveTemplate.setOnClickListener(this);

        butAverage = findViewById(R.id.butAverage);
        butAverage.setOnClickListener(this);
        butMax = findViewById(R.id.butMax);
        butMax.setOnClickListener(this);
        butSmart = findViewById(R.id.butSmart);
        butSmart.setOnClickListener(this);
        butTemplateManage = findViewById(R.id.butTemplateManage);
        butTemplateManage.setOnClickListener(this);

    }

    //向服务器请求检测固件信息接口
    private void getDevFirmwareInfo(){
        // Asks the server for firmware info under the fixed key "2410B". On failure it only logs
        // the message.
        HttpVolume.getInstance().getFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object data) {
                String strVer = tvVersionInfo.getText().toString();
                tvVersionInfo.setText(strVer);
            }
            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "onError: 获取固件信息失败:"+msg );
            }
        },"2410B");
    }

    //是否有最新的OTA固件
    private void getFreshNewFirmwareInfo(){
        // The loading dialog is dismissed in both callbacks, so the screen never stays blocked
        // after the request ends.
        loadingDialog.showAndMsg(getString(R.string.qing_shaohou));
        HttpVolume.getInstance().getFreshNewFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {

            @Override
            public void onSuccess(int code, Object data) {
                loadingDialog.dismiss();
                // A null result dismisses the dialog and shows nothing else. Otherwise version,
                // size and remark go into the experience dialog, whose confirm opens
                // NewOTAInfoActivity.
                if(data != null){
                    NewAppInfoCache newAppInfoCache =  (NewAppInfoCache) data;
                    String strMsg = getString(R.string.banben)+newAppInfoCache.getVersionInfo();
                    strMsg = strMsg + "\n" + getString(R.string.daxiao)+newAppInfoCache.getFileSizeInfo();
                    strMsg = strMsg + "\n" + getString(R.string.neirong)+newAppInfoCache.getRemark();
                    areaExperienceWindowHint.updateMsgAndShow(strMsg);
                }
            }
            @Override
            public void onError(int code, String msg) {
                loadingDialog.dismiss();
                Log.e(TAG, "onError: 获取固件信息失败:"+msg );
                showToast(getString(R.string.gujian_huoqu_shibai)+code+":"+msg);
            }
        },"2410B");
    }

    @Override
    public void onClick(View view) {
        // One listener handles every plain button registered in init(). Each case reads its own
        // fields, checks them, and sends at most one frame or opens a screen or dialog.
        switch (view.getId()){
            case R.id.tvBack:
                finish();
                break;

            case R.id.rlExperience://最新固件
                getFreshNewFirmwareInfo();
                break;

            case R.id.tvReset://复位
                // Uses the areaAddWindowHint that BaseActivity provides. The frame is sent only
                // from the dialog's confirm action.
                areaAddWindowHint.setMsgAndShow(getString(R.string.queding_huifu_chuchang_shezhi),
                        new AreaAddWindowHint.PeriodListener(){
                    @Override
                    public void refreshListener() {
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200A20004030201" );
                    }
                    @Override
                    public void cancelListener() {}
                }, false, getString(R.string.qu_xiao), getString(R.string.que_ding));
                break;

            case R.id.btnSetAllSPL://所有门
                String strSportSPL = edSportSPL.getText().toString();
                String strStaticSPL = edStaticSPL.getText().toString();
                // Both fields are required. The frame uses 0xFFFF as the id where a list row would
                // pass its own index, and its reply is handled like a single-row 6401 reply.
                if(strSportSPL.equalsIgnoreCase("") || strStaticSPL.equalsIgnoreCase("")){
                    return;
                }
                int iSportSPL = Integer.parseInt(strSportSPL);
                int iStaticSPL = Integer.parseInt(strStaticSPL);
                String strMessage = CreateControlData.Companion.setFromDoorSPL(0xFFFF, iSportSPL, iStaticSPL);
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strMessage );
                break;

            case R.id.btnKeepTime://维持时间
                String strDoorNum = tvDoorNum.getText().toString();
                String strKeepTime = edKeepTime.getText().toString();
                if(strDoorNum.equalsIgnoreCase("") || strKeepTime.equalsIgnoreCase("")){
                    return;
                }
                // Same 0 to 65535 check as onStopTrackingTouch, because this button sends the same
                // frame from the same two fields.
                if(Integer.parseInt(edKeepTime.getText().toString()) > 65535 || Integer.parseInt(edKeepTime.getText().toString()) < 0){
                    showToast(getString(R.string.chixu_shijian));
                    return;
                }
                int iL = Integer.parseInt(strDoorNum);
                int iR = Integer.parseInt(strKeepTime);
                String strMessage1 = CreateControlData.Companion.setFromDoorAndKeepTime(iL,iR);
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strMessage1);
                break;

            case R.id.btnSetCtrPwd://密码
                String strCtrPwd = edCtrPwd.getText().toString();
                // Only the length is checked here: exactly six characters. The device-side copy in
                // nowSelectDevice is updated later, when the A901 reply confirms the change.
                if(strCtrPwd.length() != 6){
                    showToast(getString(R.string.shuru_kongzhi_mima));
                    return;
                }
                String strM = CreateControlData.Companion.setCtrKeyByPwd(strCtrPwd);
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strM );
                break;

            case R.id.btnPhotosensitive://光敏
                String strVal = "00";
                // The threshold must be non-empty and between 0 and 255. For example, 300 shows
                // the toast and sends nothing.
                if(edPhotosensitive.getText().toString().equals("")){
                    showToast(getString(R.string.qing_shuru_0_255_zhijian_dezhi));
                    return;
                }
                int iVal = Integer.parseInt(String.valueOf(edPhotosensitive.getText()));
                if(iVal < 0 || iVal > 255){//判断输入0-255
                    showToast(getString(R.string.qing_shuru_0_255_zhijian_dezhi));
                    return;
                }
                // Maps the checked radio button to a state: close gives "00", low gives "01", high
                // gives "02". If none is checked, strVal keeps its "00" default.
                if(rbPhotosensitiveClose.isChecked()){
                    strVal = "00";
                }else if(rbPhotosensitiveLow.isChecked()){
                    strVal = "01";
                }else if(rbPhotosensitiveHigh.isChecked()){
                    strVal = "02";
                }
                String strM1;
                // Newer firmware takes the state, the threshold and the current frequency in a
                // single setFrequent frame. Older firmware takes the setPhotosensitive frame with
                // only the state and the threshold.
                if(Utils.contrastVersion("2.01.23021610", BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo())){
                    String strFrequent = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getFrequent();
                    // A DeviceState with no frequency yet falls back to "00", so Integer.parseInt
                    // and setFrequent always get a value.
                    if(strFrequent.equals("")){
                        strFrequent = "00";
                    }
                    strM1 = CreateControlData.Companion.setFrequent(Integer.parseInt(strVal), iVal, strFrequent);
                }else {
                    strM1 = CreateControlData.Companion.setPhotosensitive(strVal, iVal);
                }
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strM1 );
                break;

            case R.id.tvSaveTemplate://保存模板
                // The name dialog calls saveTemplate with the entered name only on confirm.
                new AreaEditTemplateNameWindow(this, R.style.dialog_style, new AreaEditTemplateNameWindow.PeriodListener(){
                    @Override
                    public void refreshListener(String templateName) {
                        saveTemplate(templateName);
                    }

                    @Override
                    public void cancelListener() {
                    }
                }).show();
                break;

            case R.id.llGroundNoise:
                //底噪监测
                startActivity(new Intent(mContext,GroundNoiseActivity.class)
                        .putExtra("address",strNowDevMac));
                break;

            case R.id.llReference:
                //底噪来源参考
                AreaAddWindowHint areaAddWindowHint = new AreaAddWindowHint(mContext, R.style.dialog_style,
                        getString(R.string.cankao_zhi_laizi_dizao), new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        // Starts the ground-noise screen through runOnUiThread, so the start runs
                        // on the main thread whatever thread the dialog callback uses.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(mContext,GroundNoiseActivity.class)
                                        .putExtra("address",strNowDevMac));
                            }
                        });
                    }
                    @Override
                    public void cancelListener() {}
                }, "", false, getString(R.string.qu_xiao), getString(R.string.liji_jiance));
                areaAddWindowHint.show();
                break;

            // Passes 1, 2 or 3 to sendAverage. 2 and 3 read the stored maxima, 1 reads the stored
            // averages, and only 3 scales the values.
            case R.id.butAverage://1平均值
                sendAverage(1);
                break;
            case R.id.butMax://2最大值
                sendAverage(2);
                break;
            case R.id.butSmart://3智能
                sendAverage(3);
                break;
            case R.id.butTemplateManage:
                startActivity(new Intent(mContext,SetTemplateActivity.class)
                        .putExtra("address",strNowDevMac));
                break;

        }
    }

    //发送的列表
    private List<String> sendList = new ArrayList<>();
    /**
     * Index of the entry of sendList that was sent last. Each 6401 reply moves it on by one until
     * all nine have gone out.
     */
    private int sendListNumber = 0;
    /**
     * True while sendList is being sent one frame per reply. A failed reply or the last 6401 reply
     * clears it and resets the index.
     */
    private boolean sendListState = false;//判断是不是发送列表

    //使用平均值、最大值、智能
    private void sendAverage(int type){//type1平均值   2最大值   3智能
        // Builds nine per-row frames from values kept in shared preferences, then sends only the
        // first one. The 6401 reply handler sends the rest one at a time.
        float iL = 0;
        float iR = 0;
        sendList.clear();
        int iMovement;
        int iStatic;
        // The fixed count of 9 must match the "< 8" limit in the 6401 handler, which stops after
        // index 8.
        for(int i = 0; i < 9; i++){
            String strEnergyValue0 = "";
            String strEnergyValue1 = "";
            //最大值和智能使用保存的最大值，其余使用平均值
            if(type == 2 || type == 3){
                // Keys are the MAC followed by a suffix and the row index. For example, row 3 in
                // max mode reads strNowDevMac + "MovementMax3".
                strEnergyValue0 = Companion.getInstance().getStringBySharedPreferences(strNowDevMac+"MovementMax"+i);
                strEnergyValue1 = Companion.getInstance().getStringBySharedPreferences(strNowDevMac+"StaticMax"+i);
            }else {
                strEnergyValue0 = Companion.getInstance().getStringBySharedPreferences(strNowDevMac+"MovementAverage"+i);
                strEnergyValue1 = Companion.getInstance().getStringBySharedPreferences(strNowDevMac+"StaticAverage"+i);
            }
            // If any row has no stored value, the method returns without showing the loading
            // dialog and without sending anything.
            if(strEnergyValue0.equalsIgnoreCase("") || strEnergyValue1.equalsIgnoreCase("")){
                return;
            }
            if(type == 3){
                // Mode 3 adds 10 percent, caps at 100 and rounds. For example, "50" becomes 55.0
                // and sends 55, while "95" becomes 104.5, is capped to 100 and sends 100.
                iL = Float.parseFloat(strEnergyValue0)*1.1f;
                if(iL > 100){
                    iL = 100;
                }
                iMovement =Math.round(iL);
                iR = Float.parseFloat(strEnergyValue1)*1.1f;
                if(iR > 100){
                    iR = 100;
                }
                iStatic = Math.round(iR);
            }else {
                // Modes 1 and 2 cut off the fraction instead of rounding. For example, "37.8"
                // sends 37.
                iMovement = (int) Float.parseFloat(strEnergyValue0);
                iStatic = (int) Float.parseFloat(strEnergyValue1);
            }

            String strMessage = CreateControlData.Companion.setFromDoorSPL(i, iMovement, iStatic);
            sendList.add(strMessage);
        }

        // The dialog stays up across all nine sends. The 6401 handler dismisses it after the last
        // reply or on the first failure.
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        // A run always starts at row 0, also after one that was left unfinished.
        sendListNumber = 0;
        sendListState = true;
        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, sendList.get(sendListNumber) );
    }

    /**
     * Builds a JSON text by string concatenation from the current views and the cached
     * DeviceState. It appends the result to the "SAVE_TEMPLATE" preference, using "!%!" to
     * separate templates.
     */
    private void saveTemplate(String templateName){
        //存储规则：{"templateName":"模板名称",
        // "DeviceType":"设备类型",
        // "spaceBetween":"DPI值",
        // "keepTime":"维持时间",
        // "sensingPoint":"峰值感应点",
        // "energyValue":[{"Motion":"运动","Static":"静止"},{},..]}

        String strData = "";
        // The name is escaped by Template.nameJson. The device type is the first 11 characters of
        // the device name, or the whole of a shorter one.
        String strDevName = BLEListActivity.getInstance().nowSelectDevice.getDevName();
        strData = strData+"{\"templateName\":"+Template.nameJson(templateName)+",";
        strData = strData+"\"DeviceType\":\""+strDevName.substring(0, Math.min(11, strDevName.length()))+"\",";
        // "0100" matches the value the AB01 reply treats as the checked state of radioButton02, so
        // saving and reading use the same encoding.
        strData = strData+"\"spaceBetween\":\""+(radioButton02.isChecked()?"0100":"0000")+"\",";

        // Keep time comes from the DeviceState reported by the device, not from the edit field.
        // The sensing point comes from the seek bar.
        String strKeepTime = ""+DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getIKeepTime();
        strData = strData+"\"keepTime\":\""+strKeepTime+"\",";

        String strSensingPoint = ""+seekBarNum.getProgress();
        strData = strData+"\"sensingPoint\":\""+strSensingPoint+"\",";

        String energyValue = "";
        // Reads the rows' current EditText values directly, so unsent edits are saved too. Empty
        // fields are stored as "0".
        Map<Integer, View> map = setDataListAdapter.getAllItemViews();
        for(Map.Entry<Integer, View> entry:map.entrySet()){
            View view = entry.getValue();
            EditText edMotion = view.findViewById(R.id.edMotion);
            String strMovement = edMotion.getText().toString();
            if(strMovement.equals("")){
                strMovement = "0";
            }
            EditText edStatic = view.findViewById(R.id.edStatic);
            String strStatic = edStatic.getText().toString();
            if(strStatic.equals("")){
                strStatic = "0";
            }
            energyValue = energyValue+"{\"Motion\":\""+strMovement+"\",\"Static\":\""+strStatic+"\"},";
        }
        // Removes the trailing comma left by the loop. For example, two rows give
        // {"Motion":"40","Static":"30"},{"Motion":"35","Static":"20"}.
        energyValue = energyValue.substring(0,energyValue.length()-1);
        strData = strData+"\"energyValue\":["+energyValue+"]}";

        // An empty preference value stores the template alone. Otherwise the new template is
        // appended after "!%!", and older ones are never removed.
        String strTemplateHistoryList = Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE");
        if(strTemplateHistoryList.equalsIgnoreCase("")){
            Companion.getInstance().saveValueBySharedPreferences("SAVE_TEMPLATE",strData);
        }else {//不为空则追加
            Companion.getInstance().saveValueBySharedPreferences("SAVE_TEMPLATE",strTemplateHistoryList+ "!%!" + strData);
        }
        Log.e(TAG, "saveTemplate: 保存模板的信息" + Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE"));
        showToast( getString(R.string.baocun_chenggong));
    }

    /**
     * Copies the cached DeviceState into the seek bar and the keep-time field, refreshes the rows
     * with the current juli, then measures the list height again because the rows may have
     * changed.
     */
    private void updateReadInfo(){
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);
        seekBarNum.setProgress(deviceState.getISportDoorNum());
        edKeepTime.setText(""+deviceState.getIKeepTime());
        setDataListAdapter.updateDataInfo(juli);
        editRvHeight(recyclerView);
    }

    /**
     * Shared by the range and frequency radio buttons. It marks a real user tap by setting the tag
     * to true, which the group listeners consume and reset.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            RadioButton button = (RadioButton)v;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Returning true for the button that is already checked swallows the tap. Tapping
                // the current choice therefore neither checks it again nor sets its tag.
                if(button.isChecked()){
                    return true;
                }else {
                    // For an unchecked button the tag is set to true and false is returned, so the
                    // normal click still checks the button and fires the group listener with the
                    // tag set.
                    button.setChecked(false);
                    button.setTag(true);
                }
            }
            return false;
        }
    };

    /**
     * Set in onResume and cleared in onPause. It keeps replies for this MAC from updating or
     * driving this screen while it is not in front.
     */
    private boolean isShowTask = false;
    /**
     * Runs on the main thread, so the views can be changed directly. Code 1 handles replies to
     * changes and code 2 handles replies to reads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo info){
        String strMac = info.getStrMac();
        if(strMac.equalsIgnoreCase(strNowDevMac) && isShowTask){
            int iCode = info.getICode();
            if(iCode == 1){//设置
                boolean blParam = info.getBlParam();
                String strParam = info.getStrParam();
                // Any failed change shows a toast and, if sendList was in progress, stops it. The
                // index goes back to 0 and the remaining frames are not sent.
                if(!blParam){
                    showToast(strParam + getString(R.string.shezhi_shibai));
                    if(sendListState){
                        sendListState = false;
                        sendListNumber = 0;
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                    }
                }else {
                    // The FF01 reply to the onResume frame sends the frame whose reply is 6101,
                    // which starts the read chain.
                    if(strParam.equalsIgnoreCase("FF01")){
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200610004030201" );

                    }else if(strParam.equalsIgnoreCase("FE01")){

                    }else if(strParam.equalsIgnoreCase("6001")){
                        // After a 6001 reply the same follow-up frame is sent, so the screen reads
                        // the values again once they have been applied.
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong));
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200610004030201" );

                    }else if(strParam.equalsIgnoreCase("6401")){//门灵敏度
                        // While sendList is in progress this sends the next entry and returns.
                        // With nine entries, replies 1 to 8 send entries 1 to 8. On the ninth
                        // reply the index is 8, the check fails and the run finishes.
                        if(sendListState && sendListNumber<sendList.size() && sendListNumber < 8){
                            sendListNumber += 1;
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, sendList.get(sendListNumber) );
                            return;
                        }
                        // Also true for a single-row change sent outside list mode, when the index
                        // is 0 and sendList is empty, so the reset there changes nothing.
                        if(sendListNumber>=sendList.size() || sendListNumber>=8){//发送完毕了
                            sendListState = false;
                            sendListNumber = 0;
                            if(loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                        }
                        // Success is shown once at the end of a list run, or for every single-row
                        // change, and then the values are read again.
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong));
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200610004030201" );

                    }else if(strParam.equalsIgnoreCase("A901")){//控制密码
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong));
                        String strCtrPwd = edCtrPwd.getText().toString();
                        // Stores the field's text at the time of the reply as the device's
                        // password, so the stored value changes only after the device accepts it.
                        BLEListActivity.getInstance().nowSelectDevice.setStrCtrPwd(strCtrPwd);

                    }else if(strParam.equalsIgnoreCase("AA01")){//工作模式
                        // These three changes arm isRestart, so confirming this dialog sends the
                        // extra frame set up in init().
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong)+getString(R.string.shebei_xuyao_chongqi)
                                ,getString(R.string.liji_chongqi));
                        isRestart = true;
                    }else if(strParam.equalsIgnoreCase("A101")){//串口波特率
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong)+getString(R.string.shebei_xuyao_chongqi)
                                ,getString(R.string.liji_chongqi));
                        isRestart = true;
                    }else if(strParam.equalsIgnoreCase("AD01")){
                        areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong)+getString(R.string.shebei_xuyao_chongqi)
                                ,getString(R.string.liji_chongqi));
                        isRestart = true;
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200AE0004030201" );
                    }
                }
            }else if(iCode == 2){//查询
                boolean blParam = info.getBlParam();
                String strParam = info.getStrParam();
                if(!blParam){
                    showToast(strParam + getString(R.string.chaxun_shibai));
                }else {
                    // After the 6101 reply the views are refreshed from DeviceState and the next
                    // read frame is sent. Its A001 reply continues the chain.
                    if(strParam.equalsIgnoreCase("6101")){//门灵敏度参数
                        updateReadInfo();
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200A00004030201" );
                    }else if(strParam.equalsIgnoreCase("A001")){//设备基本信息
                        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);
                        tvVersionInfo.setText("V "+deviceState.getStrFirmwareVer());//版本信息显示
                        Log.e(TAG, "init: 查出来的版本"+deviceState.getStrFirmwareVer());

                        // The version row is shown only when the third dot-separated part of the
                        // device version is longer than six characters and its first six digits
                        // are above 220914. For example, "2.04.22101213" gives 221012, so the row
                        // is shown.
                        if(!deviceState.getStrFirmwareVer().equals("")){
                            String[] ss = BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo().split("\\.");
                            if(ss.length > 2){
                                String sAllInfo = ss[2];
                                if(sAllInfo.length() > 6){
                                    String sVerInfo = ss[2].substring(0,6);
                                    if(Integer.parseInt(sVerInfo) > Integer.parseInt("220914")){//设备支持
                                        llVersion.setVisibility(View.VISIBLE);
                                    }else {
                                        llVersion.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        // The range buttons are enabled again first, then disabled only for
                        // BleDevType.No_Receive_Old. That type also skips the AB read, so its
                        // buttons are set here and not from a reply.
                        radioButton02.setEnabled(true);
                        radioButton075.setEnabled(true);
                        if(BLEListActivity.getInstance().nowSelectDevice.getNowBleDevType() == BleDevType.No_Receive_Old){//兼容旧版本
                            rlCtrPwd.setVisibility(View.GONE);
                            radioButton02.setEnabled(false);
                            radioButton075.setEnabled(false);
                            radioButton02.setChecked(false);
                            radioButton075.setChecked(true);

                        }else if(BLEListActivity.getInstance().nowSelectDevice.getNowBleDevType() == BleDevType.Haved_Ver_No_CheckPwd_No_Upgrade_Haved_SPI){
                            rlCtrPwd.setVisibility(View.GONE);
                            // The other two device types continue the chain with the AB read. They
                            // differ only in whether the password row is shown.
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200AB0004030201" );

                        }else {
                            rlCtrPwd.setVisibility(View.VISIBLE);
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200AB0004030201" );
                        }
                    }else if(strParam.equalsIgnoreCase("AB01")){//工作模式
                        // "0100" checks radioButton02 and sets juli to 0.2. Any other value checks
                        // radioButton075 and sets juli to 0.75. The tags are false at this point,
                        // so these setChecked calls send nothing.
                        boolean blIsChecked = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getStrDoorDPI().equals("0100");
                        radioButton02.setChecked(blIsChecked);
                        radioButton075.setChecked(!blIsChecked);
                        if(blIsChecked){
                            juli = 0.2f;
                        }else {
                            juli = 0.75f;
                        }
                        setDataListAdapter.updateDataInfo(juli);
                        // The chain continues with the AE read, which fills in the photosensitive
                        // settings.
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200AE0004030201" );
                    }else if(strParam.equalsIgnoreCase("AE01")){//光敏
                        // States 0, 1 and 2 check close, low and high. Any other value leaves the
                        // buttons unchanged.
                        int iState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveState();
                        switch (iState){
                            case 0:
                                rbPhotosensitiveClose.setChecked(true);
                                break;
                            case 1:
                                rbPhotosensitiveLow.setChecked(true);
                                break;
                            case 2:
                                rbPhotosensitiveHigh.setChecked(true);
                                break;
                        }
                        edPhotosensitive.setText(""+DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getPhotosensitiveThresholdValue());

                        //2.01.23021610 光频频率
                        if(Utils.contrastVersion("2.01.23021610", BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo())){
                            // Only "00" and "01" check a frequency button and set the hint text.
                            // Any other value leaves both as they were. The tags are cleared
                            // first, so these setChecked calls send nothing.
                            rbFrequentLow.setTag(false);
                            rbFrequentHigh.setTag(false);
                            if(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getFrequent().equals("00")){
                                rbFrequentLow.setChecked(true);
                                rbFrequentHigh.setChecked(false);
                                tvFrequentTip.setText(getString(R.string.moren_diping_shuru_gaoping));
                            }else if(DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).getFrequent().equals("01")){
                                rbFrequentLow.setChecked(false);
                                rbFrequentHigh.setChecked(true);
                                tvFrequentTip.setText(getString(R.string.moren_gaoping_shuru_diping));
                            }

                            // Both tags are set to true after the setChecked calls above, so the
                            // first check change after this sends a setFrequent frame.
                            rbFrequentLow.setTag(true);
                            rbFrequentHigh.setTag(true);
                        }
                    }
                }
            }
        }
    }

    //监听蓝牙关闭与断开连接广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A Bluetooth state broadcast only matters when the adapter is now off. Like a
            // disconnect, it dismisses any loading dialog so the disconnect hint is not left
            // behind it.
            if(action.equals("GPSWIFIBLEListening")){
                String strState = intent.getStringExtra("Listening");
                if(strState.equals("BLUETOOTH")){//蓝牙
                    boolean blSettingState = gpswifibleListening.mBluetoothAdapter.isEnabled();
                    if(!blSettingState){
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                        disconnectStatusHint.show();
                    }
                }
            }
            // This check is separate from the one above, so a disconnect is handled whatever the
            // first check found.
            if(action.equals("BLEDisconnect")){
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                disconnectStatusHint.show();
            }
        }
    };

    /**
     * Measures a single row and sets the list height to that row's height times the item count.
     * For example, nine rows of 60 px give a height of 540 px.
     */
    private void editRvHeight(RecyclerView tRecyclerView){
        RecyclerView.Adapter adapter = tRecyclerView.getAdapter();//获取到适配器
        int itemCount = adapter.getItemCount();//获取条目数目

        // With no items the height is left unchanged, because there is no row to measure.
        if(itemCount > 0){
            // Builds and binds a throwaway holder for position 1 only to measure it, so every row
            // is assumed to be as tall as that one.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(tRecyclerView, adapter.getItemViewType(1));
            adapter.onBindViewHolder(holder, 1);
            // The width is fixed to the list's current width and the height is left unspecified,
            // so the measured height is the row's natural height at that width.
            holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(tRecyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
            holder.itemView.layout(1, 1, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            holder.itemView.setDrawingCacheEnabled(true);
            holder.itemView.buildDrawingCache();
            int iSingleHeight = holder.itemView.getMeasuredHeight();//获取Item的高度
            // Replaces the list's layout params with LinearLayout params, which assumes the list
            // sits inside a LinearLayout.
            tRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,iSingleHeight*itemCount));//设置RecyclerView的高度
        }
    }
}
