/*
 * Lets the user view and change detection settings of one BLE radar device, picked by the MAC
 * address passed in the launching intent. On create it sends a fixed frame and fills five edit
 * fields from the DeviceState that DataAnalysisHelper holds for that MAC. Buttons and the baud
 * spinner build command frames, directly or through CreateControlData, and send them through the
 * BLEListActivity singleton. Replies come back as ReceiveInfo events on the main thread and are
 * matched by MAC and handled only while the page is resumed. Some replies trigger a follow-up
 * query, refresh the fields or arm a confirm dialog. A broadcast receiver shows a disconnect hint
 * when Bluetooth drops.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.CreateControlData;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.DeviceState;
import com.example.hlkradartool.data.ReceiveInfo;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.view.AreaAddWindowHint;
import com.example.hlkradartool.view.AreaConfirmWindowHint;
import com.example.hlkradartool.view.AreaExperienceWindowHint;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetParameter2412Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag used for this page's Log.e calls.
     */
    private String TAG = "SetParameterActivity";
    private AreaExperienceWindowHint areaExperienceWindowHint;

    //设置成功提示框
    private AreaConfirmWindowHint areaConfirmWindowHint;
    private GPSWIFIBLEListening gpswifibleListening;
    /**
     * MAC of the device this page controls. Every outgoing frame is addressed with it, and
     * incoming replies are filtered by it.
     */
    private String strNowDevMac = "";
    /**
     * Set only after a success reply for A201, A101 or 6701. The confirm dialog's accept sends its
     * extra frame only while it is set. Accept and cancel both clear it, so one reply arms at most
     * one send.
     */
    private boolean isRestart = false;
    private TextView tvVersionInfo;
    private EditText edMinRangeMotion, edMaxRangeMotion, edMinTinyMotion, edMaxTinyMotion, edKeepTime, edCtrPwd;
    private Spinner spinnerBtl;
    /**
     * Reacts to the two actions registered in onCreate. In each case it dismisses a showing
     * loading dialog so the disconnect hint is not left behind it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("GPSWIFIBLEListening")) {
                String strListening = intent.getStringExtra("Listening");
                // A Bluetooth state broadcast counts as a disconnect only when the adapter is now
                // off; other Listening values are ignored.
                if (strListening.equals("BLUETOOTH")) {
                    if (!gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                        //弹框显示已断开连接
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        disconnectStatusHint.show();
                    }
                }
            }
            // An explicit BLE disconnect always shows the hint, whatever the adapter state.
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
        setContentView(R.layout.activity_set_parameter_2412);
        // The address extra is read before init, because init and updateReadInfo use it to look up
        // the device state.
        strNowDevMac = getIntent().getStringExtra("address");
        init();
        // Registering before the first send makes this page a subscriber before any reply arrives.
        // A reply delivered before onResume is still dropped by the isShowTask check.
        EventBus.getDefault().register(this);

        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400FF00010004030201");


        // The listener is created after init and the first send, so the receiver registered below
        // can use its adapter reference.
        gpswifibleListening = new GPSWIFIBLEListening(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("GPSWIFIBLEListening");
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);


        // The ampersand replacement runs after init and the first send, so those used the extra as
        // received. Later sends and the MAC comparison in onReceiveInfoMessage use the replaced
        // form.
        strNowDevMac = strNowDevMac.replaceAll("&", ",");
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {//定义勾选框触摸事件
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            RadioButton radioButton = (RadioButton) view;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (radioButton.isChecked()) {
                    return true;
                } else {
                    radioButton.setChecked(false);
                    radioButton.setTag(true);
                }
            }
            return false;
        }
    };


    //初始化相关控件
    private void init() {

        // Confirm dialog shown after a successful setting. Its accept sends the extra fixed frame
        // only when isRestart is set, then shows the loading dialog with the zhengzai_chongqi
        // text.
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
                isRestart = false;
            }
        });
        edMinRangeMotion = findViewById(R.id.edMinRangeMotion);
        edMaxRangeMotion = findViewById(R.id.edMaxRangeMotion);
        edMinTinyMotion = findViewById(R.id.edMinTinyMotion);
        edMaxTinyMotion = findViewById(R.id.edMaxTinyMotion);
        edKeepTime = findViewById(R.id.edKeepTime);

        tvVersionInfo = findViewById(R.id.tvVersionInfo);
        spinnerBtl = findViewById(R.id.spinnerBtl);
        edCtrPwd = findViewById(R.id.edCtrPwd);
        // Both values come from the device selected in BLEListActivity, not from the DeviceState
        // used for the edit fields.
        tvVersionInfo.setText("V " + BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo());
        edCtrPwd.setText(BLEListActivity.getInstance().nowSelectDevice.getStrCtrPwd());
        findViewById(R.id.llVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the version list for this device and passes LD_TYPE "2412" along with the
                // address.
                startActivity(new Intent(mContext, VersionListActivity.class).putExtra("address", strNowDevMac).putExtra("LD_TYPE","2412"));
            }
        });
        spinnerBtl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 1 to 8 each send a fixed frame that differs only in one byte equal to
                // the position; for example, position 3 sends ...A10003.... Position 0, or any
                // position above 8, sends nothing.
                switch (i) {
                    case 1:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100010004030201");
                        break;
                    case 2:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100020004030201");
                        break;
                    case 3:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100030004030201");
                        break;
                    case 4:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100040004030201");
                        break;
                    case 5:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100050004030201");
                        break;
                    case 6:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100060004030201");
                        break;
                    case 7:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100070004030201");
                        break;
                    case 8:
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0400A100080004030201");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        findViewById(R.id.tvBack).setOnClickListener(this);
        findViewById(R.id.tvReset).setOnClickListener(this);
        findViewById(R.id.btnSetCtrPwd).setOnClickListener(this);
        findViewById(R.id.btnKeepTime).setOnClickListener(this);

        // Runs after the edit fields are bound, because it writes into them.
        updateReadInfo();


        areaExperienceWindowHint = new AreaExperienceWindowHint(SetParameter2412Activity.this, R.style.dialog_style, new AreaExperienceWindowHint.PeriodListener() {
            @Override
            public void refreshListener() {
                DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);
                startActivity(new Intent(mContext, NewOTAInfoActivity.class).putExtra("address", strNowDevMac).putExtra("verInfo", deviceState.getStrFirmwareVer()).putExtra("firmwareCode", 0x37));
            }

            @Override
            public void cancelListener() {

            }
        });

    }


    /**
     * 获取设备版本信息
     */
    private void getDevFirmwareInfo() {
        HttpVolume.getInstance().getFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object data) {
                String strVer = tvVersionInfo.getText().toString();
                tvVersionInfo.setText(strVer);
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "onError: 获取固件信息失败:" + msg);
            }
        }, "2410B");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnKeepTime:
                //保持时间设置
                String strMinRange = edMinRangeMotion.getText().toString();
                String strMaxRange = edMaxRangeMotion.getText().toString();
                String strMinTiny = edMinTinyMotion.getText().toString();
                String strMaxTiny = edMaxTinyMotion.getText().toString();
                String strKeepTime = edKeepTime.getText().toString();

                if (strMinRange.equalsIgnoreCase("") || strMaxRange.equalsIgnoreCase("") || strMinTiny.equalsIgnoreCase("") || strMaxTiny.equalsIgnoreCase("") || strKeepTime.equalsIgnoreCase("")) {
                    break;
                }

                // Every field is parsed again for each comparison; the fields' maxLength keeps
                // their text inside an int, so Integer.parseInt does not throw. Bounds
                // are inclusive: keep time 0 to 65535, range motion 30 to 717, tiny motion 30 to
                // 425. For example, 30 and 717 pass, while 29 or 718 are rejected.
                if (Integer.parseInt(strKeepTime) > 65535 || Integer.parseInt(strKeepTime) < 0 || Integer.parseInt(strMinRange) > 717 || Integer.parseInt(strMinRange) < 30 || Integer.parseInt(strMaxRange) > 717 || Integer.parseInt(strMaxRange) < 30 || Integer.parseInt(strMinTiny) > 425 || Integer.parseInt(strMinTiny) < 30 || Integer.parseInt(strMaxTiny) > 425 || Integer.parseInt(strMaxTiny) < 30) {
                    showToast(getString(R.string.canshu_bu_hefa));
                    break;
                } else {
                    // Runs only when every value is within its range. Minimums may equal maximums;
                    // for example, range 50 to 50 passes, while minimum 100 with maximum 50 shows
                    // the invalid-parameter toast. The return here ends onClick just as break
                    // would.
                    if (Integer.parseInt(strMinRange) > Integer.parseInt(strMaxRange) || Integer.parseInt(strMinTiny) > Integer.parseInt(strMaxTiny)) {
                        showToast(getString(R.string.canshu_bu_hefa));
                        return;
                    }

                    // The arguments are passed maximum first: max range, min range, max tiny, min
                    // tiny, then keep time. Keep that order if the builder changes.
                    String strScopeTime = CreateControlData.Companion.setScopeTime2412(Integer.parseInt(strMaxRange), Integer.parseInt(strMinRange), Integer.parseInt(strMaxTiny), Integer.parseInt(strMinTiny), Integer.parseInt(strKeepTime));

                    // A success reply for this frame is handled in onReceiveInfoMessage; nothing
                    // is updated locally here.
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strScopeTime);
                    break;
                }

            case R.id.btnSetCtrPwd:
                //修改控制密码
                String pwd = edCtrPwd.getText().toString();
                // Only the length is checked, so any six characters are accepted. For example,
                // "12345" is rejected with a toast, while "abc123" is sent.
                if (pwd.length() != 6) {
                    showToast(getString(R.string.shuru_kongzhi_mima));
                    return;
                }
                // The password is stored on the selected device only after the A901 success reply,
                // not here.
                String strCtrPwd = CreateControlData.Companion.setCtrKeyByPwd(pwd);

                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, strCtrPwd);
                break;


            case R.id.tvBack:
                finish();
                break;

            case R.id.tvReset:
                // The frame is sent only when the user accepts; cancel does nothing.
                areaAddWindowHint.setMsgAndShow(getString(R.string.queding_huifu_chuchang_shezhi), new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200A20004030201");
                    }

                    @Override
                    public void cancelListener() {
                    }
                }, false, getString(R.string.qu_xiao), getString(R.string.que_ding));
                break;
        }
    }

    /**
     * 更新读到的操作信息
     */
    private void updateReadInfo() {
        // Fills the fields from the cached state for this MAC. It is called from init and again
        // after a successful 6101 query reply. Numbers are turned into text by concatenating an
        // empty string.
        DeviceState deviceState = DataAnalysisHelper.Companion.getInstance(mContext).getDeviceStateByMAC(strNowDevMac);

        edMinRangeMotion.setText(deviceState.getMinRangeMotion() + "");
        edMaxRangeMotion.setText(deviceState.getMaxRangeMotion() + "");
        edMinTinyMotion.setText(deviceState.getMinTinyMotion() + "");
        edMaxTinyMotion.setText(deviceState.getMaxTinyMotion() + "");
        edKeepTime.setText(deviceState.getIKeepTime() + "");
    }

    //指令结果回传
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveInfoMessage(ReceiveInfo receiveInfo) {
        // Events for other devices are ignored, so several pages or devices can share the bus.
        if (receiveInfo.getStrMac().equalsIgnoreCase(strNowDevMac)) {
            // While the page is paused, replies for this device are dropped without a toast, so
            // results that arrive then are not shown.
            if (!isShowTask) {
                return;
            }
            //判断当前的设备回传结果
            int iCode = receiveInfo.getICode();

            // Code 1 is a reply to a setting command and code 2 is a reply to a query; other codes
            // are ignored.
            if (iCode == 1) {
                //设置
                boolean blParam = receiveInfo.getBlParam();
                String strParam = receiveInfo.getStrParam();

                // On failure, strParam is shown in the toast in front of the failure text.
                if (!blParam) {
                    showToast(strParam + getString(R.string.shezhi_shibai));
                    return;
                }

                //设置有返回成功
                if (strParam.equalsIgnoreCase("FF01")) {
                    //查询参数
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac, "FDFCFBFA0200610004030201");
                }
                else if (strParam.equalsIgnoreCase("FE01")) {
                } else if (strParam.equalsIgnoreCase("A201")) {
                    // A201, A101 and 6701 share one path: show the success text with the
                    // need-to-restart text and the liji_chongqi button, then arm isRestart for the
                    // dialog's accept.
                    areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong) + getString(R.string.shebei_xuyao_chongqi), getString(R.string.liji_chongqi));
                    isRestart = true;
                } else if (strParam.equalsIgnoreCase("A901")) {
                    areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong));
                    // Reads the field at reply time, so the text now in the field, not necessarily
                    // the text that was sent, is stored on the selected device.
                    String pwd = edCtrPwd.getText().toString();
                    BLEListActivity.getInstance().nowSelectDevice.setStrCtrPwd(pwd);
                } else if (strParam.equalsIgnoreCase("A101")) {
                    areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong) + getString(R.string.shebei_xuyao_chongqi), getString(R.string.liji_chongqi));
                    isRestart = true;
                } else if (strParam.equalsIgnoreCase("6701")) {
                    areaConfirmWindowHint.setMsgAndShow(getString(R.string.shezhi_chenggong) + getString(R.string.shebei_xuyao_chongqi), getString(R.string.liji_chongqi));
                    isRestart = true;
                }

            } else if (iCode == 2) {
                //查询
                boolean blParam = receiveInfo.getBlParam();
                String strParam = receiveInfo.getStrParam();

                if (!blParam) {
                    showToast(strParam + getString(R.string.chaxun_shibai));
                    return;
                }

                // Only a successful 6101 reply reloads the fields, which reread the cached
                // DeviceState for this MAC.
                if (strParam.equalsIgnoreCase("6101")) {
                    updateReadInfo();
                } else if (strParam.equalsIgnoreCase("A001")) {
                }
            }
        }
    }


    /**
     * 计算自定义RecyclerVIew 高度
     *
     * @param v
     */
    private void editRvHeight(RecyclerView v) {
        RecyclerView.Adapter mAdapter = v.getAdapter();
        int count = mAdapter.getItemCount();
        if (count > 0) {
            RecyclerView.ViewHolder holder = mAdapter.createViewHolder(v, mAdapter.getItemViewType(1));
            mAdapter.onBindViewHolder(holder, 1);
            holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
            holder.itemView.layout(1, 1, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            holder.itemView.setDrawingCacheEnabled(true);
            holder.itemView.buildDrawingCache();
            int height = holder.itemView.getMeasuredHeight();
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height * count));
        }
    }

    /**
     * True only between onResume and onPause. It gates onReceiveInfoMessage so that dialogs and
     * toasts are raised only while the page is in the foreground.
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
        // Undoes both registrations made in onCreate, so a destroyed page gets no more broadcasts
        // or bus events.
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        Log.e(TAG, "onDestroy:"+"关闭页面 查询失败");
    }


}
