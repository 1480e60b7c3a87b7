/*
 * Lists the firmware that can be installed on the connected radar, fetched from a server, and lets
 * the user pick one before starting an update. onCreate maps the LD_TYPE extra to two line codes
 * and requests the first one. Each reply, success or failure, on the first line then requests the
 * second. Each batch is appended to the shared list after an empty marker entry. The receiver, the
 * adapter callbacks and onDestroy all rely on BLEListActivity.getInstance() and its
 * nowSelectDevice being set.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.http.VersionListInfoCache;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.smart.hlk_b50.adapter.VersionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 固件列表
 */
public class VersionListActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "VersionListActivity";

    private RecyclerView rvVersionInfo;
    private VersionListAdapter versionListAdapter;

    private List<VersionListInfoCache> firmwareList = new ArrayList<>();
    private Button btnStart;
    public VersionListInfoCache selectVersion;
    private TextView tvBack;
    private String strNowDevMac="";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns the open screen or null.
     */
    private static VersionListActivity versionListActivity;

    private GPSWIFIBLEListening gpswifibleListening;
    //2450 提示
    private TextView hint2450;
    String  LDType;//拿到雷达型号
    /**
     * Line codes sent to the server; the defaults equal the 2410 values, so an LD_TYPE matching
     * none of the four branches keeps them.
     */
    private String zhengshi = "47";//正式版
    private String changxian = "55";//常规

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only a Bluetooth report with the adapter switched off, or an explicit BLEDisconnect,
            // closes the loading dialog and shows the disconnect hint.
            if (action.equals("GPSWIFIBLEListening")) {
                String strListening = intent.getStringExtra("Listening");

                if (strListening.equals("BLUETOOTH")) {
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

    public static VersionListActivity getInstance() {
        return versionListActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_list);
        // Set before any request starts, so other screens can reach this one through getInstance
        // while it is open.
        versionListActivity = this;
        strNowDevMac = getIntent().getStringExtra("address");
        gpswifibleListening = new GPSWIFIBLEListening(this);
        //拿到雷达型号
        LDType =getIntent().getStringExtra("LD_TYPE");
        //按雷达型号选择固件线路
        if (LDType.equalsIgnoreCase("2410")){
            zhengshi="47";
            changxian="55";
        }else if (LDType.equalsIgnoreCase("2411")){
            zhengshi="50";
            changxian="57";
        }else if (LDType.equalsIgnoreCase("2412")){
            zhengshi="60";
            changxian="59";
        }else if (LDType.equalsIgnoreCase("2450")){
            zhengshi="62";
            changxian="65";
        }
        // init must run before the first fetch, because the success callback calls
        // notifyDataSetChanged on the adapter built there.
        init();

        // Starts the chain with the first line only; the second line is requested from inside the
        // callback. For 2411 that is "50" and then "57".
        getFirmwareListInfo(zhengshi);

        //注册BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GPSWIFIBLEListening");
        intentFilter.addAction("BLEDisconnect");
        // Registered here and unregistered in onDestroy, so it lives exactly as long as this
        // screen.
        registerReceiver(mReceiver, intentFilter);
    }


    private void init() {
        hint2450 = findViewById(R.id.hint_2450);
        if (LDType.equalsIgnoreCase("2450")){
            hint2450.setVisibility(View.VISIBLE);
        }
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);

        rvVersionInfo = findViewById(R.id.rvVersionInfo);


        // The adapter shares firmwareList by reference, so later appends show up after
        // notifyDataSetChanged. It also gets the selected device's version string from the
        // device-list screen.
        versionListAdapter = new VersionListAdapter(firmwareList, BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo(), this, new VersionListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.e(TAG, "onItemClick: 我被点了，我的ID是"+firmwareList.get(position).getFirmware_id());
                // Clears every flag first so that only one entry is selected at a time. Tapping
                // entry 3 after entry 1 leaves only entry 3 true.
                for (int i=0;i< firmwareList.size();i++){
                    firmwareList.get(i).setSelect(false);
                }
                firmwareList.get(position).setSelect(true);


                // Start only checks selectVersion for null. The intent it sends carries the
                // address, the device version string and firmwareCode 2.
                selectVersion = firmwareList.get(position);

                versionListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemMore(int position) {
                // The entry itself goes into the intent, so VersionListInfoCache must be
                // Serializable or Parcelable for this putExtra to compile.
                startActivity(new Intent(mContext, VersionInfoActivity.class).
                        putExtra("selectVersion", firmwareList.get(position)).
                        putExtra("address", strNowDevMac));
            }
        });
        rvVersionInfo.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvVersionInfo.setAdapter(versionListAdapter);
        rvVersionInfo.setItemAnimator(new DefaultItemAnimator());

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                if (selectVersion == null) {
                    showToast(getString(R.string.qing_xuanze_banben));
                    return;
                }
                startActivity(new Intent(mContext, NewOTAInfoActivity.class).putExtra("address",strNowDevMac).
                        putExtra("verInfo",BLEListActivity.getInstance().nowSelectDevice.getStrVerInfo()).
                        putExtra("firmwareCode", 2));
                break;
            case R.id.tvBack:
                finish();
                break;
        }
    }


    /**
     * 查询云端可升级固件列表
     */
    private void getFirmwareListInfo(String Line) {
        HttpVolume.getInstance().getFirmwareListInfoByServer(new HttpVolume.HttpHelperCallBack() {
            @Override
            public void onSuccess(int status, Object object) {
                List<VersionListInfoCache> versionListInfoCacheList = (List<VersionListInfoCache>) object;
                VersionListInfoCache cache = new VersionListInfoCache();
                Log.e(TAG, "onError: 获取固件信息成功");
                // A reply for the first line requests the second line and tags its marker type 0;
                // a reply for the second line tags it 1 and requests nothing more, which ends the
                // chain.
                if (Line.equals(zhengshi)){
                    if (changxian!=""){
                        getFirmwareListInfo(changxian);
                    }
                    cache.setVersionType(0);
                }else {
                    cache.setVersionType(1);
                }
                // The empty marker goes in ahead of its batch, so the list alternates as marker,
                // items, marker, items, one group per line that replied.
                firmwareList.add(cache);
                firmwareList.addAll(versionListInfoCacheList);
                versionListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int status, String error_msg) {
                Log.e(TAG, "onError: 获取固件信息失败:"+error_msg);
                showToast(getString(R.string.gujian_huoqu_shibai)+status+":"+error_msg);

                // A failed first line still moves on to the second, so one server error does not
                // hide the other line. If both fail, the list stays empty and two toasts show.
                if (Line.equals(zhengshi)){
                    if (changxian!=""){
                        getFirmwareListInfo(changxian);
                    }
                }
            }
        },Line);
    }





    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销BroadcastReceiver
        unregisterReceiver(mReceiver);
        // The static reference is cleared only if it still points here, so a newer instance that
        // has already replaced it is left untouched.
        if (versionListActivity == this) {
            versionListActivity = null;
        }

        // On leaving, a device whose name contains HLK-LD2450 is disconnected through the
        // application object.
        if (BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450")>=0){
            DemoApplication.getInstance().disConnectBLEDev(BLEListActivity.getInstance().nowSelectDevice.getMACAddress());
        }
    }
}
