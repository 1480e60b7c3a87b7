/*
 * Drives a firmware upgrade of one BLE radar module, from fetching firmware details and
 * downloading the file to flashing it and then closing the module's upgrade mode. A button tap
 * downloads the file and sets isWaitUpgrade. The module is then disconnected or told to restart.
 * The BLEDisconnect broadcast starts a rescan, the EventBus scan result connects the OTA library,
 * and the connected callback calls the presenter with strFilePath. Presenter callbacks turn
 * progress into rows of logModelList, and a stop callback reconnects through ClientManager to send
 * a closing command. Shared flags, a 60-second timeout runnable and updateResult tie these steps
 * together and reset them.
 */
package com.example.hlkradartool.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.adapter.UpdateMessageAdapter;
import com.example.hlkradartool.data.ClientManager;
import com.example.hlkradartool.data.LogModel;
import com.example.hlkradartool.data.LogState;
import com.example.hlkradartool.data.SearchBLEDeviceInfo;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.http.NewAppInfoCache;
import com.example.hlkradartool.tool.IOtaContract;
import com.example.hlkradartool.tool.OtaPresenter;
import com.example.hlkradartool.tool.ota.ble.BleManager;
import com.example.hlkradartool.tool.ota.ble.interfaces.BleEventCallback;
import com.example.hlkradartool.tool.ota.ble.model.BleScanInfo;
import com.example.hlkradartool.util.PermissionsChecker;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.util.auto_test.AutoTestTaskManager;
import com.example.hlkradartool.util.auto_test.TestTask;
import com.example.hlkradartool.view.AreaAddWindowHint;
import com.example.hlkradartool.view.AreaGetPermissionWindow;
import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.smartIPandeInfo.data.MessageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;

/**
 * Acts as the presenter's view, so the OTA callbacks below arrive here and are each also forwarded
 * to the current auto-test task when that task implements the same view interface.
 */
public class NewOTAInfoActivity extends BaseActivity implements IOtaContract.IOtaView {
    /**
     * Created at the end of onCreate, after the click listener is set up; the listener and
     * onResume read it, so it must exist before either runs.
     */
    private PermissionsChecker mPermissionsChecker;
    private static final int REQUEST_CODE = 0; // 请求码
    // 所需的全部权限
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,};

    private RecyclerView recyclerView;
    private TextView tvNowVerInfo, tvDevMac, tvNewFirmwareVerInfo, tvNewFirmwareSize, tvBack;
    private Button btnStart;
    private List<LogModel> logModelList = new ArrayList<>();
    private UpdateMessageAdapter updateMessageAdapter;
    /**
     * iState mirrors the last status from the OTA BLE callback. iLastUpgradeType remembers which
     * OTA phase (0 or other) reported progress last, and -1 means none yet, so that the next
     * callback is treated as a phase change.
     */
    private int iState = BluetoothProfile.STATE_DISCONNECTED, iLastUpgradeType = -1;
    private BleManager bleManager = BleManager.getInstance();
    private IOtaContract.IOtaPresenter otaHelper = null;
    private BluetoothDevice bluetoothDevice;
    private String TAG = "NewOTAInfoActivity";
    /**
     * strNowDevMac is the MAC address passed in the intent. It is compared case-insensitively
     * against broadcasts and scan results to ignore other devices.
     */
    private String strNowDevMac = "", strOldVerInfo = "";
    /**
     * isWaitUpgrade is true from a successful download until the OTA library reports a connection,
     * and it gates both the rescan after a disconnect and the OTA start. isUpdateFullWillReconnect
     * is true after the presenter reports a stop, and it makes connection or profile failures
     * finish the run instead of being ignored.
     */
    private boolean isWaitUpgrade = false, isUpdateFullWillReconnect = false;
    /**
     * iFirmwareCode comes from the intent: 2 selects the version chosen in VersionListActivity, -1
     * selects the plain firmware query, and any other value selects the fresh firmware query.
     */
    private int iUpdateFullWillReConnect = -1, iFirmwareCode = -1;
    private boolean isFromListView = false;
    /**
     * Full local path of the firmware file in the app cache directory; it is built from the server
     * or selected file name and handed to the presenter when OTA starts.
     */
    private String strFilePath = "";
    /**
     * Stays null until a firmware info request succeeds; a null value blocks the upgrade unless
     * iFirmwareCode is 2.
     */
    private NewAppInfoCache newAppInfoCache;

    /**
     * Reacts only to a BLEDisconnect for the current MAC while an upgrade is waiting. After a
     * 1-second delay it drops any connection that is still reported as connected and starts a new
     * scan, so the module can be found again in its upgrade state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mac = intent.getStringExtra("mac");
            // The broadcast's mac extra is compared only after the action matches; other actions
            // are ignored.
            if (action.equals("BLEDisconnect")) {
                if (mac.equalsIgnoreCase(strNowDevMac)) {
                    Log.e(TAG, "蓝牙已断开");
                    if (isWaitUpgrade) {
                        Log.e(TAG, "延时1秒后重新搜索...");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "开始搜索设备...");
                                // 2：仍处于连接状态
                                if (ClientManager.getClient().getConnectStatus(strNowDevMac) == BluetoothProfile.STATE_CONNECTED) {
                                    Log.e(TAG, "run: 蓝牙还没有断，这里要断开连接...");
                                    ClientManager.getClient().disconnect(strNowDevMac);
                                }

                                // Scan results come back through onReceiveMessageInfo with code
                                // 24576.
                                DemoApplication.getInstance().startScanBLEDev();
                            }
                        }, 1000);

                    }
                }

            }
        }
    };

    /**
     * Reads the intent extras, wires the presenter and BLE callback, binds the views and registers
     * the EventBus and broadcast listeners. initData then fills the header and log list. The
     * device comes from BLEListActivity's current selection, so that activity must already hold
     * one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_info_new);
        strOldVerInfo = getIntent().getStringExtra("verInfo");
        strNowDevMac = getIntent().getStringExtra("address");
        iFirmwareCode = getIntent().getIntExtra("firmwareCode", -1);
        isFromListView = getIntent().getBooleanExtra("isFromListView", false);
        bluetoothDevice = BLEListActivity.getInstance().nowSelectDevice.getNowDevice();
        // Registers the presenter with the auto-test manager so that test tasks drive the same
        // instance whose callbacks arrive in this activity.
        otaHelper = new OtaPresenter(this, mContext);
        AutoTestTaskManager.getInstance().otaPresenter = otaHelper;
        bleManager.registerBleEventCallback(mBleEventCallback);
        tvNowVerInfo = findViewById(R.id.tvNowVerInfo);
        tvDevMac = findViewById(R.id.tvDevMac);
        tvNewFirmwareVerInfo = findViewById(R.id.tvNewFirmwareVerInfo);
        tvNewFirmwareSize = findViewById(R.id.tvNewFirmwareSize);
        recyclerView = findViewById(R.id.recyclerView);
        btnStart = findViewById(R.id.btnStart);
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With storage permissions missing, the tap only shows the permission prompt,
                // because the firmware file is written to and read from the app cache path.
                if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                    getPermissionsWindow();
                } else {
                    // Without cached firmware info and outside the selected-version mode there is
                    // nothing to download, so the tap starts a new info request and tells the user
                    // to try again.
                    if (newAppInfoCache == null&&iFirmwareCode!=2) {
                        getDevFirmwareInfo();
                        showToast(getString(R.string.huoqu_gujian_xinxi_shibai_chongxing_huoqu));
                    } else {
                        //HLK-LD2411/HLK-LD2412开始升级前先开启蓝牙通道
                        if(BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2411")>=0
                        ||BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2412")>=0)
                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0200FF0004030201");
                        // The list is cleared first because addUpdateLogInfo skips messages that
                        // already exist; otherwise rows from an earlier run would hide the new
                        // ones.
                        logModelList.clear();
                        updateMessageAdapter.notifyDataSetChanged();
                        tvBack.setEnabled(false);
                        btnStart.setEnabled(false);
                        btnStart.setText(getString(R.string.shengji_zhong));
                        addUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.zhunbei_gujian), -1);
                        addUpdateLogInfo(LogState.LogStateProgress, getString(R.string.xiazai_gujian), 0);
                        String file_name = "", file_type_id = "";
                        int file_size = 0;
                        boolean isAPP = true;
                        // Mode 2 downloads the version picked in VersionListActivity and passes
                        // isAPP false; every other mode uses the server info from
                        // getDevFirmwareInfo with isAPP true.
                        if (iFirmwareCode == 2) {
                            file_name = VersionListActivity.getInstance().selectVersion.getFile_name();
                            file_size = VersionListActivity.getInstance().selectVersion.getFile_size();
                            file_type_id = "" + VersionListActivity.getInstance().selectVersion.getFirmware_id();
                            isAPP = false;
                        } else {
                            file_name = newAppInfoCache.getFile_name();
                            file_size = newAppInfoCache.getFile_size();
                            file_type_id = newAppInfoCache.getType_id();
                            isAPP = true;
                        }

                        // The download callbacks may come from another thread, so each one posts
                        // its UI work to mHandler.
                        HttpVolume.getInstance().onDownloadFirmware(isAPP, file_name, file_size, file_type_id, new HttpVolume.HttpDownloadCallBack() {
                            @Override
                            public void onSuccess(int code, Object object) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.gujian_xiazai_chenggong), -1);
                                        addUpdateLogInfo(LogState.LogStateDoing, getString(R.string.qiehuan_shengji_zhuangtai), -1);
                                        Log.e(TAG, "固件下载完成！");
                                        // Set before any disconnect is triggered, so that the
                                        // BLEDisconnect receiver and the later connected callback
                                        // both see the module as awaiting an upgrade.
                                        isWaitUpgrade = true;
                                        // HLK-LD2450 modules, and modules whose selection already
                                        // reports upgrade allowed, are disconnected at once.
                                        // Others first get a command that the log describes as
                                        // setting upgrade mode and restarting the module, and the
                                        // disconnect that follows drives the same rescan path.
                                        if(BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450")>=0) {
                                            Log.e(TAG, "已处于升级状态，直接断开...");
                                            DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
                                        }
                                        else if(!BLEListActivity.getInstance().nowSelectDevice.isAllowUpgrade()) {
                                            Log.e(TAG, "未处于升级状态，则先设置一波，模块会自动重启...");
                                            BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400C000010004030201");
                                        }
                                        else {
                                            Log.e(TAG, "已处于升级状态，直接断开...");
                                            DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
                                        }


                                    }
                                });
                            }

                            @Override
                            public void onProgress(int iProgress) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passing null and -1 keeps the row's state and text and
                                        // changes only its percentage.
                                        refreshUpdateLogInfo(null, null, iProgress);
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String message) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ends the run and shows the HTTP code and message in both
                                        // the log row and the dialog.
                                        updateResult(getString(R.string.gujian_xiazai_shibai) + code + ',' + message);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
        // Listeners are registered here and removed in onDestroy; the scan results from EventBus
        // and the disconnect broadcast are both needed for the upgrade flow.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);

        mPermissionsChecker = new PermissionsChecker(this);
        initData();

    }

    /**
     * Fills the header texts and attaches the adapter to logModelList, so later notify calls refer
     * to this same list.
     */
    private void initData() {
        tvDevMac.setText(getString(R.string.shebei_id) + strNowDevMac);
        tvNowVerInfo.setText(getString(R.string.dianqian_banben_v) + " " + strOldVerInfo);
        // In mode 2 the file path and labels come from the selected version at once; otherwise
        // they are filled in when the asynchronous server request returns.
        if (iFirmwareCode == 2) {
            strFilePath = DemoApplication.getAppCacheDirPath() + "/" + VersionListActivity.getInstance().selectVersion.getFile_name().trim();
            tvNewFirmwareVerInfo.setText(getString(R.string.zuixing_banben_v) + " " + VersionListActivity.getInstance().selectVersion.getVersionInfo());
            tvNewFirmwareSize.setText(getString(R.string.gujian_daxiao) + VersionListActivity.getInstance().selectVersion.getFileSizeInfo());
        } else {
            getDevFirmwareInfo();
        }

        // Created here, after the click listener is set, so a tap before onCreate finishes could
        // not reach a null adapter.
        updateMessageAdapter = new UpdateMessageAdapter(mContext, logModelList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(updateMessageAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        updateMessageAdapter.notifyDataSetChanged();

    }

    /**
     * Asks the server for the newest firmware of the device type and, on success, stores
     * newAppInfoCache and the local file path and updates the labels; a failure is only logged.
     */
    private void getDevFirmwareInfo() {
        // The device type sent to the server defaults to "2410B" and becomes "2411" only when the
        // connected device's name contains HLK-LD2411; any other name keeps the default.
        String dev_type = "2410B";
        if (bluetoothDevice.getName().indexOf("HLK-LD2411") >= 0) {
            dev_type = "2411";
        }
        // The fresh query is used when an explicit firmware code was passed (any value but -1);
        // both branches handle the result the same way.
        if (iFirmwareCode != -1) {
            HttpVolume.getInstance().getFreshNewFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {
                @Override
                public void onSuccess(int code, Object object) {
                    // A null result object leaves the previous cache and labels unchanged.
                    if (object != null) {
                        newAppInfoCache = (NewAppInfoCache) object;
                        Log.e(TAG, "refreshListener: 文件路径和名称=" + DemoApplication.getAppCacheDirPath() + "/" + newAppInfoCache.getFile_name().trim());
                        strFilePath = DemoApplication.getAppCacheDirPath() + "/" + newAppInfoCache.getFile_name().trim();
                        tvNewFirmwareVerInfo.setText(getString(R.string.zuixing_banben_v) + " " + newAppInfoCache.getVersionInfo());
                        tvNewFirmwareSize.setText(getString(R.string.gujian_daxiao) + newAppInfoCache.getFileSizeInfo());
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError: 获取APP信息失败:" + message);
                }
            }, dev_type);
        } else {
            HttpVolume.getInstance().getFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {
                @Override
                public void onSuccess(int code, Object object) {
                    if (object != null) {
                        newAppInfoCache = (NewAppInfoCache) object;
                        Log.e(TAG, "refreshListener: 文件路径和名称=" + DemoApplication.getAppCacheDirPath() + "/" + newAppInfoCache.getFile_name().trim());
                        strFilePath = DemoApplication.getAppCacheDirPath() + "/" + newAppInfoCache.getFile_name().trim();
                        tvNewFirmwareVerInfo.setText(getString(R.string.zuixing_banben_v) + " " + newAppInfoCache.getVersionInfo());
                        tvNewFirmwareSize.setText(getString(R.string.gujian_daxiao) + newAppInfoCache.getFileSizeInfo());
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError: 获取APP信息失败:" + message);
                }
            }, dev_type);
        }
    }

    //接收模块传过来的数据。
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(MessageInfo messageInfo) {
        // Handles scan results posted over EventBus on the main thread. Code 24576 carries a found
        // device, its RSSI and its advertising bytes; only the device with the current MAC is
        // handled. It then either hands the device to the OTA library or ends the run because
        // upgrade mode was not entered.
        Log.e(TAG, "onReceiveMessageInfo: EventBus111");
        if (messageInfo.getICode() == 0 && messageInfo.getIParam() != 1) {
        }
        //收到广播，模块处于 待升级,通知jieliSDK连接该设备。
        if (messageInfo.getICode() == 24576) {
            // The posted object is cast directly, so a code-24576 message must carry a
            // BluetoothDevice.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) messageInfo.getObjects();
            if (!bluetoothDevice.getAddress().equalsIgnoreCase(strNowDevMac))
                return;
            // Scanning stops once the target shows up, so later results do not trigger a second
            // connect.
            DemoApplication.getInstance().stopScanBLEDev();//找到这样的，就暂停继续搜索。
            Log.e(TAG, "onReceiveMessageInfo: 搜出来的蓝牙名称：" + bluetoothDevice.getName() + " MAC：" + bluetoothDevice.getAddress());
            int irssi = messageInfo.getIParam();
            String strAd = Utils.bytesToHexString(messageInfo.getByteArray());
            // Wrapping the advertising data lets isAllowUpgrade read the upgrade-mode flag from
            // the new advertisement instead of the stale selection.
            SearchBLEDeviceInfo searchBLEDeviceInfo = new SearchBLEDeviceInfo(bluetoothDevice, irssi, strAd);
            // HLK-LD2450 devices are connected without checking the advertisement; other models
            // must advertise upgrade mode first.
            if (BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450") >= 0) {
                Log.e(TAG, "搜索到该设备，模块处于 待升级,通知jieliSDK连接该设备...");
                refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.jingru_shengji_zhuangtai), -1);
                addUpdateLogInfo(LogState.LogStateDoing, getString(R.string.zhunbei_jiaoyan), -1);
                // The connection result arrives in mBleEventCallback, which starts the OTA once
                // isWaitUpgrade is still set.
                bleManager.connectBleDevice(bluetoothDevice);
            } else if (searchBLEDeviceInfo.isAllowUpgrade()) {
                Log.e(TAG, "搜索到该设备，模块处于 待升级,通知jieliSDK连接该设备...");
                refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.jingru_shengji_zhuangtai), -1);
                addUpdateLogInfo(LogState.LogStateDoing, getString(R.string.zhunbei_jiaoyan), -1);
                bleManager.connectBleDevice(bluetoothDevice);
            } else {
                Log.e(TAG, "搜索到该设备，但模块未处于升级状态，升级停止！");
                updateResult(getString(R.string.wei_jingru_shengji_zhuangtai));
            }


        }
    }

    /**
     * Reconnects through ClientManager after the OTA library reports a stop, using 2 connect
     * retries and 2 service-discovery retries with 10-second timeouts. A success passes the GATT
     * profile to getProFileInfo.
     */
    private void reConnectDevice() {
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(10000)
                .build();
        ClientManager.getClient().connect(strNowDevMac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                BluetoothLog.v(String.format("profile:\n%s", data));
                if (code == REQUEST_SUCCESS) {
                    Log.e(TAG, "重连成功，获取并绑定通道");
                    getProFileInfo(data);
                } else {
                    Log.e(TAG, "连接失败，code：" + Code.toString(code));
                    // A failed reconnect ends the run only after a finished upgrade; then the
                    // message tells the user the upgrade ended and the device should be restarted
                    // by hand.
                    if (isUpdateFullWillReconnect) {
                        Log.e(TAG, "升级完成了，但连续三次都连接失败，所以直接提示升级成功！");
                        updateResult(getString(R.string.shengji_jieshu_shoudong_chongqi));
                    }

                }
            }
        });


    }

    //获取服务通道
    private UUID mService, mCharacterWrite, mCharacterRead;
    /**
     * GATT UUIDs used after the upgrade: the fff0 set for models other than HLK-LD2450, and the
     * ae30 set below for HLK-LD2450. Only the service and write entries decide whether the closing
     * command is sent.
     */
    private final String UUID_BY_SERVER_3432 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_READ_3432 = "0000fff1-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_WRITE_3432 = "0000fff2-0000-1000-8000-00805f9b34fb";
    //HLK-LD24X0的信息
    private final String UUID_BY_SERVER_2450 = "0000ae30-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_READ_2450 = "0000ae02-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_WRITE_2450 = "0000ae01-0000-1000-8000-00805f9b34fb";

    /**
     * Looks up the model's service and write characteristic in the reconnected profile and stores
     * them for sendDataByMAC. It then sends the command the log labels as closing the upgrade
     * channel and, 5 seconds later, disconnects and reports success through updateResult("").
     */
    private void getProFileInfo(BleGattProfile profile) {
        List<BleGattService> services = profile.getServices();
        boolean hasService = false;
        boolean hasRead = false, hasWrite = false;
        if (BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450") >= 0) {
            for (BleGattService profileService : services) {
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_2450)) {
                    hasService = true;
                    mService = profileService.getUUID();
                    // mCharacterWrite must be set before the send below, because sendDataByMAC
                    // writes to mService and mCharacterWrite.
                    for (BleGattCharacter cc : profileService.getCharacters()) {
                        if (cc.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_2450)) {
                            mCharacterWrite = cc.getUuid();
                            Log.e(TAG, "获取到写服务,开始关闭升级通道...");
                            sendDataByMAC(strNowDevMac, "FDFCFBFA0400C000000004030201");
                            // The 5-second delay leaves time for the write before the link is
                            // dropped; updateResult("") then marks the last row done and adds the
                            // completion row.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ClientManager.getClient().disconnect(strNowDevMac);
                                    Log.e(TAG, "延时5秒后，主动断开，通道已关闭，升级结束！！！");
                                    updateResult("");
                                }
                            }, 5000);
                            // Returning here skips the missing-channel check below, so a run that
                            // found the write characteristic is finished only by the delayed
                            // runnable.
                            return;

                        }
                    }
                    // Reaching this break means the matching service had no write characteristic;
                    // the loop stops with hasRead and hasWrite still false.
                    break;
                }

                // These flags are set only when a service's own UUID equals the read or write UUID
                // string.
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_READ_2450)) {
                    hasRead = true;
                }
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_WRITE_2450)) {
                    hasWrite = true;
                }
            }

        } else {
            //其他型号，获取到写特征后关闭升级通道。
            for (BleGattService profileService : services) {
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_3432)) {
                    hasService = true;
                    mService = profileService.getUUID();
                    for (BleGattCharacter cc : profileService.getCharacters()) {
                        if (cc.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_3432)) {
                            mCharacterWrite = cc.getUuid();
                            Log.e(TAG, "获取到写服务,开始关闭升级通道...");
                            sendDataByMAC(strNowDevMac, "FDFCFBFA0400C000000004030201");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ClientManager.getClient().disconnect(strNowDevMac);
                                    Log.e(TAG, "延时5秒后，主动断开，通道已关闭，升级结束！！！");
                                    updateResult("");
                                }
                            }, 5000);

                            return;
                        }
                    }
                    break;
                }
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_READ_3432)) {
                    hasRead = true;
                }
                if (profileService.getUUID().toString().equalsIgnoreCase(UUID_BY_WRITE_3432)) {
                    hasWrite = true;
                }

            }
        }

        // A profile without the expected channel ends the run only after a finished upgrade. For
        // example, service found but no write characteristic: hasRead is false, and with
        // isUpdateFullWillReconnect true the manual-restart message is shown.
        if (!hasService || !hasRead || !hasWrite) {
            if (isUpdateFullWillReconnect) {//既然已经升级完成了，且连接三次都连接失败，所以直接通知升级完成。
                Log.e(TAG, "升级完成了，但连续三次都连接失败，所以直接提示升级成功！");
                updateResult(getString(R.string.shengji_jieshu_shoudong_chongqi));
            }
        }
    }

    //发送数据。
    public void sendDataByMAC(String strAddress, String data_send) {
        // Converts the hex string with Utils.hexStringToBytes and writes it to the service and
        // characteristic stored by getProFileInfo; until those are set the UUIDs are null. The
        // result is only logged, so a failed write does not stop the 5-second finish timer.
        Log.e(TAG, "发送蓝牙数据:" + strAddress + "，Data：" + data_send.toUpperCase());
        byte[] dataBytes = Utils.hexStringToBytes(data_send);
        ClientManager.getClient().write(strAddress, mService,
                mCharacterWrite, dataBytes,
                new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code == REQUEST_SUCCESS) {
                            Log.e(TAG, "数据发送成功！");
                        } else {
                            Log.e(TAG, "数据发送失败！code：" + Code.toString(code));
                        }
                    }
                });

    }


    /**
     * Releases every listener registered in onCreate and the presenter. It then disconnects the
     * device when the screen was opened from the list view, or when a run logged rows on an
     * HLK-LD2450. Finally it cancels any pending timeout so the dialog cannot appear after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        otaHelper.destroy();
        bleManager.unregisterBleEventCallback(mBleEventCallback);
        if (isFromListView) {
            ClientManager.getClient().disconnect(strNowDevMac);
        }
        // A non-empty log list means an upgrade was started, and for HLK-LD2450 that may have left
        // the OTA library's own connection open.
        if (logModelList.size() > 0) {
            if (BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450") >= 0)
                bleManager.disconnectBleDevice(BLEListActivity.getInstance().nowSelectDevice.getNowDevice());
        }
        mHandler.removeCallbacks(runnableTimeOut);

    }

    /**
     * Ends a run of either kind: an empty string means success, any other text is the error shown.
     * The flags and buttons are reset and the timeout is cancelled first, so a new run can start
     * even when the screen is finishing and no dialog is shown.
     */
    private void updateResult(String errorMessage) {
        btnStart.setEnabled(true);
        tvBack.setEnabled(true);
        // Clearing these stops a late disconnect or reconnect callback from restarting the OTA or
        // reporting a second result.
        isWaitUpgrade = false;
        iUpdateFullWillReConnect = -1;
        isUpdateFullWillReconnect = false;
        iLastUpgradeType = -1;
        btnStart.setText(getString(R.string.kaishi_shengji));
        mHandler.removeCallbacks(runnableTimeOut);
        if (isFinishing()) {
            Log.e(TAG, "updateResult: isFinishing=" + isFinishing());
            return;
        }
        // On success the last row is marked done and a completion row is added. The dialog offers
        // to return to the device list; the only-test mode skips it and stays on this screen.
        if (errorMessage.equals("")) {
            refreshUpdateLogInfo(LogState.LogStateSuccess, null, -1);
            addUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.shengji_wangcheng), -1);
            if (DemoApplication.getInstance().isOnlyTest())//只点测，升级完成后，不要返回到列表。
                return;//这里判断如果点测通过，就不需要返回了。
            // Confirming disconnects the device and returns to an existing BLEListActivity,
            // clearing the activities above it instead of stacking a new copy.
            areaAddWindowHint.setMsgAndShow(getString(R.string.shengji_wangcheng_fanghui_liebiao), new AreaAddWindowHint.PeriodListener() {
                        @Override
                        public void refreshListener() {
                            ClientManager.getClient().disconnect(strNowDevMac);
                            startActivity(new Intent(mContext, BLEListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }

                        @Override
                        public void cancelListener() {

                        }
                    }, true, getString(R.string.qu_xiao)
                    , getString(R.string.que_ding));

        } else {
            // On failure the text replaces the message of the last row and marks it failed.
            refreshUpdateLogInfo(LogState.LogStateFail, errorMessage, -1);
            areaAddWindowHint.setMsgAndShow(errorMessage, new AreaAddWindowHint.PeriodListener() {
                        @Override
                        public void refreshListener() {
                            ClientManager.getClient().disconnect(strNowDevMac);
                            startActivity(new Intent(mContext, BLEListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }

                        @Override
                        public void cancelListener() {

                        }
                    }, true, getString(R.string.qu_xiao)
                    , getString(R.string.que_ding));
        }

    }

    //设备连接相关回调
    private BleEventCallback mBleEventCallback = new BleEventCallback() {
        // Adapter changes, scan results and scan state are not used here; only connection status
        // is handled.
        @Override
        public void onAdapterChange(boolean bEnabled) {

        }

        // Receives connection status from the OTA library's BleManager, which the scan handler
        // asked to connect. The OTA starts only on the first connect while isWaitUpgrade is set;
        // other states are just stored in iState.
        @Override
        public void onBleConnection(BluetoothDevice device, int iStatus) {
            // The stored device is replaced by the one reported here, so a later
            // getDevFirmwareInfo reads this device's name.
            bluetoothDevice = device;
            Log.e(TAG, "连接状态：" + iStatus);
            iState = iStatus;
            switch (iStatus) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Clearing the flag right away means a second STATE_CONNECTED report cannot
                    // schedule another OTA start.
                    if (isWaitUpgrade) {
                        isWaitUpgrade = false;
                        Log.e(TAG, "连接成功，延时1秒后，调用ota升级...");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "调用ota,开始升级...");
                                // Reset so that the first progress callback counts as a phase
                                // change and adds its own log row.
                                iLastUpgradeType = -1;
                                // start is called before startOTA so the presenter is ready before
                                // it is given the file path.
                                otaHelper.start();//开始升级
                                otaHelper.startOTA(strFilePath);//开始升级
                            }
                        }, 1000);

                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDiscoveryBle(final BluetoothDevice device, BleScanInfo bleScanInfo) {

        }

        @Override
        public void onDiscoveryBleChange(boolean bStart) {

        }
    };
    /**
     * Shown when no log change has happened for 60 seconds after a row in the doing state was
     * added or refreshed. It shows only a dialog whose confirm disconnects and returns to the
     * device list; it does not reset the flags or buttons.
     */
    private Runnable runnableTimeOut = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "run: 升级超时1" + getString(R.string.shengji_chaoshi) + "*************************************************************");
            areaAddWindowHint.setMsgAndShow(getString(R.string.shengji_chaoshi), new AreaAddWindowHint.PeriodListener() {
                        @Override
                        public void refreshListener() {
                            ClientManager.getClient().disconnect(strNowDevMac);
                            startActivity(new Intent(mContext, BLEListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }

                        @Override
                        public void cancelListener() {

                        }
                    }, true, getString(R.string.qu_xiao)
                    , getString(R.string.que_ding));
        }
    };

    /**
     * Changes only the newest log row: a null state, a null message or a progress of -1 leaves
     * that field as it is. Every call on a non-empty list cancels the pending timeout, and only a
     * doing state arms a new 60-second one. An empty list makes the call do nothing.
     */
    private void refreshUpdateLogInfo(LogState logState, String message, int iProgress) {
        if (logModelList.size() > 0) {
            if (logState != null) {
                logModelList.get(logModelList.size() - 1).state = logState;
            }
            if (message != null) {
                logModelList.get(logModelList.size() - 1).message = message;
            }
            if (iProgress != -1) {
                logModelList.get(logModelList.size() - 1).iProgress = iProgress;
            }
            updateMessageAdapter.notifyItemChanged(logModelList.size() - 1);
            mHandler.removeCallbacks(runnableTimeOut);
            if (logState != null && logState == LogState.LogStateDoing) {
                mHandler.postDelayed(runnableTimeOut, 60000);
            }
        }
    }

    /**
     * Appends a row unless a row with the same message already exists, then resets the timeout as
     * refreshUpdateLogInfo does. For example, a second add of the download row in one run is
     * dropped and leaves the list and timer unchanged.
     */
    private void addUpdateLogInfo(LogState logState, String message, int iProgress) {
        //如果，已经有过相同的消息了，就不要再添加了。避免重复。
        for (LogModel logModel : logModelList) {
            if (logModel.getMessage().equals(message)) {
                return;
            }
        }
        logModelList.add(new LogModel(logState, message, iProgress));
        updateMessageAdapter.notifyItemInserted(logModelList.size() - 1);
        mHandler.removeCallbacks(runnableTimeOut);
        if (logState != null && logState == LogState.LogStateDoing) {
            mHandler.postDelayed(runnableTimeOut, 60000);
        }
    }


    /**
     * Connection reports from the presenter are only logged and passed on to an auto-test task;
     * the upgrade flow itself uses mBleEventCallback.
     */
    @Override
    public void onConnection(BluetoothDevice device, int status) {
        Log.e(TAG, "onConnection,status:" + status);
        if (getAutoTestView() != null) {
            getAutoTestView().onConnection(device, status);
        }
    }

    @Override
    public void onMandatoryUpgrade() {
        if (getAutoTestView() != null) {
            getAutoTestView().onMandatoryUpgrade();

        }

    }

    /**
     * Keeps the screen on from the start of the OTA until the stop or cancel callback clears the
     * flag; the window change is posted to mHandler.
     */
    @Override
    public void onOTAStart() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAStart();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.e(TAG, "正在检验升级文件...");
            }
        });

    }

    /**
     * Reconnection during OTA is done here only when the stored preference
     * use_custom_reconnect_way is true; otherwise this call does nothing beyond the auto-test
     * forward.
     */
    @Override
    public void onOTAReconnect(String address) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAReconnect(address);
        }
        if (PreferencesHelper.getSharedPreferences(mContext).getBoolean("use_custom_reconnect_way", false)) {
            otaHelper.reconnectDev(address);
        }
    }

    /**
     * Type 0 is file verification and any other type is flashing; progress is rounded, so 37.6
     * shows as 38%.
     */
    @Override
    public void onOTAProgress(int type, float progress) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAProgress(type, progress);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String str = type == 0 ? getString(R.string.jiaoyan_wenjian) : getString(R.string.zhengzai_shengji);
                int iProgress = Math.round(progress);
                Log.e(TAG, str + "..." + iProgress + "%");
                // On a phase change the current row is closed and a new row is added. The first
                // type-0 report marks the prepare-verify row done and adds a verify progress row.
                // The first report of the other type marks verification successful and adds a
                // doing row for flashing, which arms the 60-second timeout. Within a phase only
                // the percentage changes.
                if (iLastUpgradeType != type) {//检验和升级切换的时候
                    iLastUpgradeType = type;
                    if (type == 0) {
                        refreshUpdateLogInfo(LogState.LogStateSuccess, null, -1);
                        addUpdateLogInfo(LogState.LogStateProgress, getString(R.string.jiaoyan_wenjian), iProgress);
                    } else {
                        refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.jiaoyan_chenggong), iProgress);
                        addUpdateLogInfo(LogState.LogStateDoing, getString(R.string.zhengzai_shengji), iProgress);
                    }

                } else {
                    refreshUpdateLogInfo(LogState.LogStateProgress, null, iProgress);
                }
            }
        });


    }

    /**
     * Called when the OTA library stops after flashing; it records the result rows, then
     * reconnects after 5 seconds to take the module out of upgrade mode.
     */
    @Override
    public void onOTAStop() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAStop();
        }

        Log.e(TAG, "升级完成,延时1秒后，准备重连...");
        // If the last progress seen was verification, the verify row is closed and a separate
        // success row added; otherwise the flashing row itself becomes the success row.
        if (iLastUpgradeType == 0) {
            refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.jiaoyan_chenggong), -1);
            addUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.shengji_chenggong), -1);
        } else {
            refreshUpdateLogInfo(LogState.LogStateSuccess, getString(R.string.shengji_chenggong), -1);
        }
        // Must be set before reConnectDevice runs, because its failure paths and getProFileInfo
        // check it to finish the run.
        isUpdateFullWillReconnect = true;//升级已完成，重连后关闭升级通道。
        // A doing row, so the 60-second timeout covers the reconnect and closing command too.
        addUpdateLogInfo(LogState.LogStateDoing, getString(R.string.tuichu_shengji_zhuangtai), -1);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.e(TAG, "开始重连...");
                reConnectDevice();
            }
        }, 5000);
    }

    /**
     * A cancel clears the keep-screen-on flag and ends the run with the cancelled message.
     */
    @Override
    public void onOTACancel() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTACancel();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.e(TAG, "升级被取消");
                updateResult(getString(R.string.shengji_bei_quxiao));
            }
        });
    }

    @Override
    public void onOTAError(final int code, final String message) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAError(code, message);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = getString(R.string.shengji_shibai) + message;
                // An HLK-LD2450 reporting this exact message string ends the run with the
                // latest-version text instead of a failure; every other error is prefixed with the
                // upgrade-failed text.
                if (message.equals("firmware update unknown status : 9") && BLEListActivity.getInstance().nowSelectDevice.getDevName().indexOf("HLK-LD2450") >= 0)//HLK-LD2450返回9错误码时，提示已是最新版本
                {
                    updateResult(getString(R.string.latest_version));
                } else {
                    Log.e(TAG, error);
                    updateResult(error);
                }

            }
        });

    }

    /**
     * Lets the presenter replace the instance created in onCreate; all later start, reconnect and
     * destroy calls go to the one stored here.
     */
    @Override
    public void setPresenter(IOtaContract.IOtaPresenter presenter) {
        otaHelper = presenter;
    }

    /**
     * Returns the current auto-test task only when it implements the OTA view, so the callbacks
     * above forward to it and to nothing else.
     */
    private IOtaContract.IOtaView getAutoTestView() {
        TestTask testTask = AutoTestTaskManager.getInstance().currentTestTask;
        if (testTask instanceof IOtaContract.IOtaView) {
            return (IOtaContract.IOtaView) testTask;
        }
        return null;
    }


    /**
     * Checked on every resume so that returning from PermissionsActivity without granting access
     * shows the prompt again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //检查权限
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            getPermissionsWindow();
        }
    }

    // 启动权限请求页面
    private void startPermissionsActivity() {
        // The result comes back under REQUEST_CODE with the same two storage permissions.
        PermissionsActivity.startActivityForResult(NewOTAInfoActivity.this, REQUEST_CODE, PERMISSIONS);
    }

    /**
     * Shows the prompt only when it is not already visible, so the click handler and onResume
     * cannot stack copies; confirming opens PermissionsActivity.
     */
    private void getPermissionsWindow() {
        if (!areaGetPermissionWindow.isShowing()) {
            areaGetPermissionWindow.setMsgAndShow(getString(R.string.du_xie_quanxian), new AreaGetPermissionWindow.PeriodListener() {
                @Override
                public void refreshListener() {
                    startPermissionsActivity();
                }

                @Override
                public void cancelListener() {

                }
            }, false, getString(R.string.qu_xiao)
                    , getString(R.string.que_ding));
        }

    }

    /**
     * Always returns true, so the presenter treats this view as visible for the whole life of the
     * activity.
     */
    @Override
    public boolean isViewShow() {
        return true;
    }
}
