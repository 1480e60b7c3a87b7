/*
 * Keeps a list of scanned modules in deviceList and drives the connect flow through
 * DemoApplication, updated by EventBus MessageInfo events on the main thread. A tap stops the scan
 * and shows the loading dialog. The MessageInfo events that follow either open a screen chosen by
 * the advertised name or, if the tapped device drops, show a failure toast and scan again. The
 * scan restarts from onResume and from each "GPSWIFIBLEListening" broadcast, but only while the
 * Bluetooth adapter is on. Saved names live in shared preferences under "EDIT_BLE_MAC" plus the
 * MAC.
 */
package com.example.hlkradartool.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.SearchBLEDeviceInfo;
import com.example.hlkradartool.permissions.GPSWIFIBLEListening;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.view.AreaEditNameWindow;
import com.smartIPandeInfo.data.MessageInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: scans for radar modules and lists them (saved name or advertised name, MAC, RSSI).
 * A tap connects through DemoApplication and, once the services are found, opens the model's
 * screen with the extra "address"; a long press renames. Every link drop is rebroadcast as
 * "BLEDisconnect" with "mac" for the open screens.
 */
public class BLEListActivity extends BaseActivity {

    /**
     * Set in onCreate. getInstance returns null before the first onCreate, and after that the most
     * recently created instance.
     */
    private static BLEListActivity bleListActivity;

    /**
     * The entry from the latest tap. openDeviceScreen and the drop check both read it, which is
     * why connectDevice sets it before the connect starts.
     */
    public SearchBLEDeviceInfo nowSelectDevice;

    /**
     * Holds one entry per MAC. A new scan result for a listed MAC replaces that entry in place
     * instead of adding a row.
     */
    private final List<SearchBLEDeviceInfo> deviceList = new ArrayList<>();
    private DeviceListAdapter deviceListAdapter;
    private TextView tvBleHint;
    private GPSWIFIBLEListening gpswifibleListening;
    private AreaEditNameWindow areaEditNameWindow;
    /**
     * True from a tap until its connection reports services found or a drop, so only the user's
     * own connect opens a screen.
     */
    private boolean isConnecting = false;

    public static BLEListActivity getInstance() {
        return bleListActivity;
    }

    /**
     * Any "GPSWIFIBLEListening" broadcast rechecks the adapter, so turning Bluetooth on restarts
     * the scan without leaving this screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBluetoothState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_list);
        bleListActivity = this;
        gpswifibleListening = new GPSWIFIBLEListening(this);
        tvBleHint = findViewById(R.id.tvBleHint);
        findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, HelperInfoActivity.class));
            }
        });
        RecyclerView rvDevice = findViewById(R.id.rvDevice);
        rvDevice.setLayoutManager(new LinearLayoutManager(this));
        deviceListAdapter = new DeviceListAdapter();
        rvDevice.setAdapter(deviceListAdapter);

        // The adapter goes to DemoApplication before any scan. onResume runs after onCreate, and
        // its updateBluetoothState call is what starts the first scan.
        DemoApplication.getInstance().initBLEClass(gpswifibleListening.mBluetoothAdapter);
        // The receiver and the EventBus registration both last until onDestroy. This screen
        // therefore keeps handling scan and link events while other screens are on top of it.
        registerReceiver(mReceiver, new IntentFilter("GPSWIFIBLEListening"));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBluetoothState();
    }

    // Shows the Bluetooth-off hint, or hides it and (re)starts the scan.
    private void updateBluetoothState() {
        if (gpswifibleListening.mBluetoothAdapter.isEnabled()) {
            tvBleHint.setVisibility(View.GONE);
            DemoApplication.getInstance().startScanBLEDev();
        } else {
            tvBleHint.setVisibility(View.VISIBLE);
        }
    }

    public void sendDataByMAC(String strMac, String strData) {
        DemoApplication.getInstance().startSendDataByBLE(strMac, strData, true);
    }

    private String getShowName(SearchBLEDeviceInfo deviceInfo) {
        // A saved name takes precedence. An empty saved value, which renameDevice stores when the
        // user clears the name, shows the advertised name instead.
        String strName = getStringBySharedPreferences("EDIT_BLE_MAC" + deviceInfo.getMACAddress());
        return strName.equals("") ? deviceInfo.getDevName() : strName;
    }

    /**
     * nowSelectDevice and isConnecting are set before startConnectBLEDev, so an early
     * services-found or drop event already finds them. The stopped scan only restarts after a
     * failed connect, on onResume, or on a Bluetooth broadcast.
     */
    private void connectDevice(SearchBLEDeviceInfo deviceInfo) {
        nowSelectDevice = deviceInfo;
        isConnecting = true;
        DemoApplication.getInstance().stopScanBLEDev();
        loadingDialog.showAndMsg(getString(R.string.connecting));
        DemoApplication.getInstance().startConnectBLEDev(deviceInfo.getNowDevice());
    }

    // An empty name clears the saved one, so the advertised name shows again.
    private void renameDevice(final SearchBLEDeviceInfo deviceInfo) {
        areaEditNameWindow = new AreaEditNameWindow(mContext, R.style.dialog_style, new AreaEditNameWindow.PeriodListener() {
            @Override
            public void refreshListener(String name) {
                saveValueBySharedPreferences("EDIT_BLE_MAC" + deviceInfo.getMACAddress(), name);
                deviceListAdapter.notifyDataSetChanged();
                areaEditNameWindow.dismiss();
            }

            @Override
            public void cancelListener() {
            }
        }, getShowName(deviceInfo));
        areaEditNameWindow.show();
    }

    /**
     * The screen is chosen by the advertised name, never the saved one, and the upgrade flag is
     * checked first. A name like "HLK-LD2410B" without the upgrade flag opens ControlBLEActivity.
     * A name matching none of the four models opens nothing, and the dialog is already gone.
     */
    private void openDeviceScreen() {
        String strName = nowSelectDevice.getDevName();
        Intent intent;
        if (nowSelectDevice.isAllowUpgrade()) {
            intent = new Intent(mContext, OTAInfoActivity.class);
        } else if (strName.contains("HLK-LD2410")) {
            intent = new Intent(mContext, ControlBLEActivity.class);
        } else if (strName.contains("HLK-LD2412")) {
            intent = new Intent(mContext, Control2412Activity.class);
        } else if (strName.contains("HLK-LD2411")) {
            intent = new Intent(mContext, LD2411Activity.class);
        } else if (strName.contains("HLK-LD2450")) {
            intent = new Intent(mContext, VersionListActivity.class).putExtra("LD_TYPE", "2450");
        } else {
            return;
        }
        startActivity(intent.putExtra("address", nowSelectDevice.getMACAddress()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(MessageInfo messageInfo) {
        // Code 24576 builds an entry from the message's device object, its int parameter and its
        // byte array as hex. A MAC already in the list is replaced and its row redrawn. Otherwise
        // the entry is appended as the new last row.
        if (messageInfo.getICode() == 24576) {
            SearchBLEDeviceInfo deviceInfo = new SearchBLEDeviceInfo((BluetoothDevice) messageInfo.getObjects(),
                    messageInfo.getIParam(), Utils.bytesToHexString(messageInfo.getByteArray()));
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getMACAddress().equals(deviceInfo.getMACAddress())) {
                    deviceList.set(i, deviceInfo);
                    deviceListAdapter.notifyItemChanged(i);
                    return;
                }
            }
            deviceList.add(deviceInfo);
            deviceListAdapter.notifyItemInserted(deviceList.size() - 1);
        } else if (messageInfo.getICode() == 0 && messageInfo.getIParam() == 2 && isConnecting) {
            isConnecting = false;
            loadingDialog.dismiss();
            openDeviceScreen();
        } else if (messageInfo.getICode() == 0 && messageInfo.getIParam() == 3) {
            // the tapped device dropping before its services were found is a failed connect
            if (isConnecting && messageInfo.getStrMac().equals(nowSelectDevice.getMACAddress())) {
                isConnecting = false;
                loadingDialog.dismiss();
                showToast(getString(R.string.lianjie_shibai));
                DemoApplication.getInstance().startScanBLEDev();
            }
            // This broadcast is sent whether or not the drop ended a pending connect.
            sendBroadcast(new Intent("BLEDisconnect").putExtra("mac", messageInfo.getStrMac()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are released here, so the destroyed activity no longer gets events or
        // broadcasts.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        DemoApplication.getInstance().stopScanBLEDev();
    }

    private class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ble_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The click listeners capture this position's entry. When a scan replaces the entry,
            // notifyItemChanged rebinds the row and captures the new one.
            final SearchBLEDeviceInfo deviceInfo = deviceList.get(position);
            holder.tvName.setText(getShowName(deviceInfo));
            holder.tvMac.setText(deviceInfo.getMACAddress());
            holder.tvRssi.setText(getString(R.string.frame_rssi, deviceInfo.getIRSSI()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectDevice(deviceInfo);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    renameDevice(deviceInfo);
                    // Returning true consumes the long press, so it does not also fire the click
                    // that would start a connect.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return deviceList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvMac, tvRssi;

            ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvMac = itemView.findViewById(R.id.tvMac);
                tvRssi = itemView.findViewById(R.id.tvRssi);
            }
        }
    }
}
