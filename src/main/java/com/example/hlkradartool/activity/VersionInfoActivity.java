/*
 * Displays the details of one firmware version, received as the serializable extra
 * "selectVersion", together with the device address from "address". init fills the address,
 * version, size and description labels. The description comes from the English text when the
 * default locale's language is "en" and from the remark otherwise. A broadcast receiver shows the
 * disconnect hint if Bluetooth is switched off or the connection drops.
 */
package com.example.hlkradartool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.http.VersionListInfoCache;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.util.Utils;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * 版本信息的页面
 */
public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "VersionInfoActivity";

    private TextView tvDevMac;
    private TextView tvNowVerInfo;
    private TextView tvNewFirmwareSize;
    private TextView tvContent;
    private TextView tvBack;


    public VersionListInfoCache selectVersion;//通过Intent传入的固件版本信息

    private String strNowDevMac = "";

    private GPSWIFIBLEListening gpswifibleListening;

    /**
     * 监听蓝牙关闭和蓝牙断开连接的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Either Bluetooth being off (with the adapter disabled) or a "BLEDisconnect"
            // broadcast closes any loading dialog and shows disconnectStatusHint.
            String action = intent.getAction();
            if (action.equals("GPSWIFIBLEListening") && intent.getStringExtra("Listening").equals("BLUETOOTH")
                    && !gpswifibleListening.mBluetoothAdapter.isEnabled()) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                disconnectStatusHint.show();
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
        setContentView(R.layout.activity_version_lnfo);


        // Both extras are read before init, which dereferences selectVersion to fill the labels.
        selectVersion = (VersionListInfoCache) getIntent().getSerializableExtra("selectVersion");
        strNowDevMac = getIntent().getStringExtra("address");

        // Created before the receiver is registered, because the receiver reads its
        // mBluetoothAdapter.
        gpswifibleListening = new GPSWIFIBLEListening(this);


        init();

        //注册蓝牙状态和断开连接的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("GPSWIFIBLEListening");
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);

    }

    private void init() {
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);

        tvDevMac = findViewById(R.id.tvDevMac);//设备mac
        tvNowVerInfo = findViewById(R.id.tvNowVerInfo);//固件版本号
        tvNewFirmwareSize = findViewById(R.id.tvNewFirmwareSize);//固件大小
        tvContent = findViewById(R.id.tvContent);//固件信息
        tvDevMac.setText(getString(R.string.shebei_id) + strNowDevMac);//设备mac
        tvNowVerInfo.setText(getString(R.string.gujian_banben) + selectVersion.getVersionInfo());//固件版本号
        tvNewFirmwareSize.setText(getString(R.string.gujian_daxiao) + selectVersion.getFileSizeInfo());//固件大小

        // Each "&" in the chosen text becomes a line break, so "Line one&Line two" shows on two
        // lines.
        if (Locale.getDefault().getLanguage().equals("en")) {
            tvContent.setText("" + Utils.replaceString(selectVersion.getEnglish(), "&", "\n"));
        } else {
            tvContent.setText("" + Utils.replaceString(selectVersion.getRemark(), "&", "\n"));
        }
        // Logs the whole version record as JSON.
        Log.e("tvContent.setText", new Gson().toJson(selectVersion));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        int Id = v.getId();
        if (Id == R.id.tvBack) {
            finish();
        }
    }
}
