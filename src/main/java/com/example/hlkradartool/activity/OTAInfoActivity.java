/*
 * Runs a firmware upgrade of one BLE radar module from a single screen: it fetches firmware
 * metadata from a server, downloads the file, and then, when the user taps start, either sends a
 * fixed command to the module or drops its link. A BLEDisconnect broadcast for the module's MAC
 * starts a scan, and scan results arrive over EventBus. An advertisement that allows upgrading
 * leads to a BleManager connection, whose connected callback hands the file to the OTA presenter.
 * When the presenter reports a stop, a second BLE client reconnects, writes a fixed command and
 * disconnects five seconds later; isWaitUpgrade links these asynchronous steps.
 */
package com.example.hlkradartool.activity;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.ClientManager;
import com.example.hlkradartool.data.SearchBLEDeviceInfo;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.http.NewAppInfoCache;
import com.example.hlkradartool.tool.IOtaContract;
import com.example.hlkradartool.tool.OtaPresenter;
import com.example.hlkradartool.tool.ota.ble.BleManager;
import com.example.hlkradartool.tool.ota.ble.interfaces.BleEventCallback;
import com.example.hlkradartool.tool.ota.ble.model.BleScanInfo;
import com.example.hlkradartool.util.Utils;
import com.example.hlkradartool.util.auto_test.AutoTestTaskManager;
import com.example.hlkradartool.util.auto_test.TestTask;
import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.smartIPandeInfo.data.MessageInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 点OTA升级进入后 界面，展示对应的一些操作等,升级过程、状态，升级进度、如何连接蓝牙等
 */
public class OTAInfoActivity extends BaseActivity implements IOtaContract.IOtaView {

    private ProgressBar bar_upgrade;
    private LinearLayout llParent;
    private Button btnStart;//点击开始升级
    private Button btnConnect;//方便测试使用
    private TextView tvUpdateFileName;
    private TextView tvState;
    private TextView tvProgress;//升级进度
    private TextView tvLogInfo;//用于打印日志，知晓升级过程中的所有状态，升级进度等
    private ScrollView mScrollview;
    /**
     * Last status reported by mBleEventCallback; the connect button reads it to choose between
     * connecting and disconnecting, and it starts as disconnected so the first tap connects.
     */
    private int iState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothDevice bluetoothDevice;
    private UUID mService, mCharacterRead, mCharacterWrite;
    private BleManager bleManager = BleManager.getInstance();
    private IOtaContract.IOtaPresenter otaHelper = null;
    private String TAG = "OTAInfoActivity";
    private String strNowDevMac = "";
    /**
     * Set when an upgrade is requested; the disconnect receiver scans only while it is true, and
     * the connected callback clears it before launching OTA, so later connected events do not
     * start OTA again unless the flag is set anew.
     */
    private boolean isWaitUpgrade = false;
    /**
     * Compared as strings, ignoring case, against the services discovered by the reconnect that
     * follows a finished upgrade.
     */
    private final String UUID_BY_SERVER_3432 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_READ_3432 = "0000fff1-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_WRITE_3432 = "0000fff2-0000-1000-8000-00805f9b34fb";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_info);

        // MAC of the module passed in by the caller; broadcasts and scan results are matched
        // against it, and ClientManager calls are addressed by it.
        strNowDevMac = getIntent().getStringExtra("address");
        // Relies on the BLEListActivity singleton already holding a selected device.
        bluetoothDevice = BLEListActivity.getInstance().nowSelectDevice.getNowDevice();
        otaHelper = new OtaPresenter(this, mContext);
        // Registering the same presenter with AutoTestTaskManager gives test tasks the instance
        // that this screen drives.
        AutoTestTaskManager.getInstance().otaPresenter = otaHelper;
        bleManager.registerBleEventCallback(mBleEventCallback);

        mScrollview = findViewById(R.id.mScrollview);
        llParent = findViewById(R.id.llParent);

        btnStart = findViewById(R.id.btnStart);//开始升级OTA
        btnConnect = findViewById(R.id.btnConnect);//作用是方便测试和模块蓝牙断开或连接
        tvUpdateFileName = findViewById(R.id.tvUpdateFileName);//用于展示当前从服务器下载的固件名称文件

        tvState = findViewById(R.id.tvState);//当前OTA的状态
        tvProgress = findViewById(R.id.tvProgress);//当前升级进度
        tvLogInfo = findViewById(R.id.tvLogInfo);//打印升级的状态信息
        bar_upgrade = findViewById(R.id.bar_upgrade);


        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the two settled states act; a tap while connecting or disconnecting does
                // nothing.
                switch (iState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        isWaitUpgrade = true;//开始等待升级，连接成功后直接进入升级
                        bleManager.connectBleDevice(bluetoothDevice);//连接传入的蓝牙设备
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        bleManager.disconnectBleDevice(bluetoothDevice);
                        break;
                }
            }
        });
        findViewById(R.id.btnSendTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a fixed hex command over the list screen's existing link, independent of
                // the upgrade flow.
                BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400FF00010004030201");
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"RestrictedApi", "MissingPermission"})
            @Override
            public void onClick(View view) {
                isWaitUpgrade = true;//OTA的升级 是使用的 断开连接蓝牙设备 再重连设备开启
                // The button stays disabled for the whole flow and is re-enabled only after
                // getProFileInfo's delayed disconnect.
                btnStart.setEnabled(false);
                btnStart.setText(getString(R.string.updating));
                updateLogInfo(getString(R.string.ready_upgrade));
                // If the module's last known advertisement does not allow upgrading, a fixed
                // command is sent over the current link; otherwise the link is dropped at once.
                // Either way the flow continues only when a BLEDisconnect broadcast for this MAC
                // arrives.
                if(!BLEListActivity.getInstance().nowSelectDevice.isAllowUpgrade())
                {
                    BLEListActivity.getInstance().sendDataByMAC(strNowDevMac,"FDFCFBFA0400C000010004030201");
                }else {
                    DemoApplication.getInstance().disConnectBLEDev(strNowDevMac);
                }
            }
        });

        // The firmware request starts as soon as the screen opens, before the user taps start.
        getDevFirmwareInfo();

        // Registered after every view is bound, because onReceiveMessageInfo writes to the log
        // view.
        EventBus.getDefault().register(this);

        //注册
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLEDisconnect");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Full path of the downloaded firmware; set only by a successful response that passes the
     * directory check, and passed to startOTA.
     */
    String strFilePath = "";
    private void getDevFirmwareInfo() {
        HttpVolume.getInstance().getFirmwareInfoByServer(new HttpVolume.HttpHelperCallBack() {
            @Override
            public void onSuccess(int iCode, Object obj) {
                if (obj != null) {
                    NewAppInfoCache newAppInfoCache = (NewAppInfoCache) obj;
                    String strFileName = newAppInfoCache.getFile_name().trim();
                    // Rejects a server-supplied name that resolves outside the cache directory,
                    // such as one containing "../", before anything is downloaded or shown.
                    if (!isInsideDir(new File(DemoApplication.getAppCacheDirPath()),
                            new File(DemoApplication.getAppCacheDirPath(), strFileName))) {
                        Log.e(TAG, "onSuccess: 固件文件名无效:" + strFileName);
                        return;
                    }
                    Log.e(TAG, "refreshListener: 文件路径和名称="+DemoApplication.getAppCacheDirPath()+"/"+newAppInfoCache.getFile_name().trim() );
                    DemoApplication.getInstance().downloadFirmware(newAppInfoCache);
                    // Built from the same trimmed name that passed the directory check.
                    strFilePath = DemoApplication.getAppCacheDirPath()+"/"+newAppInfoCache.getFile_name().trim();
                    tvUpdateFileName.setText("文件路径："+strFilePath);
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onError(int iCode, String strMsg) {
                Log.e(TAG, "onError: 获取APP信息失败:"+strMsg );
            }
        },"2410B");
    }

    /**
     * Resolves both paths canonically, so ".." segments are followed before comparing, and any
     * IOException counts as outside. Example: dir /data/cache and file /data/cache/../fw.bin
     * resolve to /data/cache/ and /data/fw.bin, so the prefix test fails.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/cache2/fw.bin from matching
            // /data/cache by prefix, and makes a name resolving to the directory itself fail.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageInfo(MessageInfo messageInfo) {
        if(messageInfo.getICode() == 0) {
            if(messageInfo.getIParam() != 0x01)
            {

            }
        }
        //蓝牙搜索到的设备通知过来
        if (messageInfo.getICode() == 24576) {
            BluetoothDevice device = (BluetoothDevice) messageInfo.getObjects();
            // Only results for this module's MAC go on, compared ignoring case; stopping the scan
            // at the first match ends the search that the disconnect receiver started.
            if(!device.getAddress().equalsIgnoreCase(strNowDevMac))return;
            DemoApplication.getInstance().stopScanBLEDev();
            Log.e(TAG, "onReceiveMessageInfo: 搜出来的蓝牙名称："+device.getName()+" MAC："+device.getAddress() );
            int iRSSI = messageInfo.getIParam();
            byte[] manufacturerData = messageInfo.getByteArray();
            // RSSI and the manufacturer data as a hex string give SearchBLEDeviceInfo the
            // advertisement to judge.
            SearchBLEDeviceInfo deviceInfo = new SearchBLEDeviceInfo(device,iRSSI,Utils.bytesToHexString(manufacturerData));
            if(deviceInfo.isAllowUpgrade())//判断广播信息是否表明模块可以升级
            {
                updateLogInfo(getString(R.string.can_be_upgraded));
                // isWaitUpgrade is still true here, which the BleManager connected callback needs
                // in order to launch OTA.
                bleManager.connectBleDevice(device);//连接传入的蓝牙设备
                return;
            }
            // Clearing the flag stops a later disconnect of this module from starting another
            // scan.
            isWaitUpgrade = false;
            updateLogInfo(getString(R.string.the_module_is_not_being_upgraded));//模块没有在进行升级 广播找不到
        }
    }

    /**
     * Called after OTA stops; it uses ClientManager, not BleManager, and on success hands the
     * discovered GATT profile to getProFileInfo, while failure is only logged.
     */
    private void reConnectDevice() {
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)           // 连接如果失败重试2次
                .setConnectTimeout(10000)    // 连接超时10s
                .setServiceDiscoverRetry(2)   // 发现服务如果失败重试2次
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build();

        ClientManager.getClient().connect(strNowDevMac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                BluetoothLog.v(String.format("profile:\n%s", data));
                if (code == Code.REQUEST_SUCCESS) {
                    updateLogInfo("重连成功，获取并绑定通道");
                    getProFileInfo(data);
                }else {
                    Log.e(TAG, "连接失败，code："+ Code.toString(code) );
                    updateLogInfo("重连失败，code："+Code.toString(code));
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void getProFileInfo(BleGattProfile data)
    {
        List<BleGattService> services = data.getServices();
        for (BleGattService service : services) {
            if (service.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_3432)) {
                mService = service.getUUID();
                for (BleGattCharacter character : service.getCharacters()) {
                    if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_3432)) {
                        mCharacterWrite = character.getUuid();
                        updateLogInfo("获取到写服务,开始关闭升级通道...");
                        // The write's response callback is empty, so the five-second timer below
                        // starts whether or not the write succeeded.
                        ClientManager.getClient().write(strNowDevMac, mService, mCharacterWrite, Utils.hexStringToBytes("FDFCFBFA0400C000000004030201"), code -> {});
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After five seconds the link is dropped and the start button
                                // restored, ready for another run.
                                ClientManager.getClient().disconnect(strNowDevMac);
                                updateLogInfo("延时5秒后，提示通道已关闭，升级结束！！！");
                                btnStart.setEnabled(true);
                                btnStart.setText("开始升级");
                            }
                        },5000);
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, drops the ClientManager link to this MAC and
        // destroys the presenter.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        ClientManager.getClient().disconnect(strNowDevMac);
        otaHelper.destroy();
        bleManager.unregisterBleEventCallback(mBleEventCallback);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a BLEDisconnect for this MAC matters, compared ignoring case; while an upgrade
            // is pending a one-second delay precedes the scan whose results reach
            // onReceiveMessageInfo.
            String action = intent.getAction();
            String mac = intent.getStringExtra("mac");
            if(action.equals("BLEDisconnect")) {
                if(mac.equalsIgnoreCase(strNowDevMac)) {
                    updateLogInfo(getString(R.string.bluetooch_disconnect));
                    if(isWaitUpgrade)
                    {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateLogInfo(getString(R.string.delay_one_second_start_searching));
                                DemoApplication.getInstance().startScanBLEDev();//开始搜索目标蓝牙模块
                            }
                        },1000);//1秒的时间
                    }
                }
            }
        }
    };

    private BleEventCallback mBleEventCallback = new BleEventCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            // Stores the reported device and status; iState then decides what the connect button
            // does.
            bluetoothDevice = device;
            updateLogInfo(getString(R.string.connection_status)+status);
            iState = status;
            switch (status) {
                case BluetoothProfile.STATE_CONNECTED:
                    btnConnect.setText(getString(R.string.disconnect));
                    if(isWaitUpgrade)
                    {
                        // Cleared before the delayed start is posted, so another connected event
                        // cannot queue a second OTA run.
                        isWaitUpgrade = false;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateLogInfo(getString(R.string.delay_one_second_start_searching));
                                // Reset so the first progress report of this run always logs its
                                // phase, even when the previous run ended on the same type.
                                iLastUpgradeType = -1;
                                otaHelper.start();
                                otaHelper.startOTA(strFilePath);
                            }
                        },1000);//1秒的时间
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    btnConnect.setText(getString(R.string.start_connection));
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    btnConnect.setText(getString(R.string.connecting));
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    btnConnect.setText(getString(R.string.disconnecting));
                    break;
            }
        }

        @Override
        public void onAdapterChange(boolean bEnabled) {

        }

        @Override
        public void onDiscoveryBle(BluetoothDevice device, BleScanInfo bleScanInfo) {

        }

        @Override
        public void onDiscoveryBleChange(boolean bStart) {

        }
    };

    @SuppressLint("SetTextI18n")
    private void updateLogInfo(String strInfo) {
        String logInfo = tvLogInfo.getText().toString();
        String nowTime = Utils.getNowSystemTimeStamp();
        tvLogInfo.setText(logInfo + "\n"+ nowTime +":"+ strInfo);
        mScrollview.post(new Runnable() {
            @Override
            public void run() {
                mScrollview.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean isViewShow() {
        // Always reports the view as shown.
        return true;
    }


    @Override
    public void onConnection(final BluetoothDevice dev, final int status) {
        // Logs and forwards at once; the button change is posted and happens only when no OTA is
        // running and the presenter reports a connected device.
        updateLogInfo("onConnection,status:" + status);
        if (getAutoTestView() != null) {
            getAutoTestView().onConnection(dev, status);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!otaHelper.isOTA()) {
                    if (otaHelper.isDevConnected()) {
                        btnConnect.setText(getString(R.string.disconnect));
                    }
                }
            }
        });
    }

    private IOtaContract.IOtaView getAutoTestView() {
        // Returns the current test task only if it implements IOtaView, else null; each presenter
        // callback below forwards to it before updating this screen.
        TestTask testTask = AutoTestTaskManager.getInstance().currentTestTask;
        return (testTask instanceof IOtaContract.IOtaView) ? (IOtaContract.IOtaView) testTask : null;
    }

    @Override
    public void onMandatoryUpgrade() {
        if (getAutoTestView() != null) {
            getAutoTestView().onMandatoryUpgrade();
        }
    }

    @Override
    public void onOTAStart() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAStart();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keeps the screen on for the upgrade; onOTAStop and onOTACancel clear the flag
                // again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateLogInfo("正在检验升级文件");
            }
        });
    }

    @Override
    public void onOTAReconnect(String oldMac) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAReconnect(oldMac);
        }
        // The presenter reconnects only when the "use_custom_reconnect_way" preference is true;
        // with its default of false nothing more happens here.
        if (PreferencesHelper.getSharedPreferences(mContext).getBoolean("use_custom_reconnect_way", false)) {
            otaHelper.reconnectDev(oldMac);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onOTAProgress(final int type, final float progress) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAProgress(type, progress);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Logs once per change of type: type 0 logs the file check, any other type logs
                // the updating text.
                if(iLastUpgradeType != type) {
                    iLastUpgradeType = type;
                    String strLogInfo = "";
                    if (type == 0) {
                        strLogInfo = "校验文件中...";
                    }else {
                        strLogInfo = getString(R.string.updating);
                    }
                    updateLogInfo(strLogInfo);
                }
                tvProgress.setText("进度：" + progress);
                // The text shows the raw float while the bar gets it truncated, so 44.9 shows as
                // 44.9 but fills the bar to 44.
                bar_upgrade.setProgress((int) progress);
            }
        });
    }
    /**
     * Type of the last progress report logged; -1 differs from any type the branch above
     * distinguishes, so the first report logs.
     */
    private int iLastUpgradeType = -1;

    @Override
    public void onOTAStop() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAStop();
        }

        // After one second this clears keep-screen-on and starts the reconnect that ends in
        // getProFileInfo writing its command.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateLogInfo("升级完成,准备重连...");
                reConnectDevice();//重连设备 并 绑定通道
            }
        }, 1000);
    }

    @Override
    public void onOTACancel() {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTACancel();
        }
        // Cancelling only clears keep-screen-on and logs; there is no reconnect, so the start
        // button stays disabled.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateLogInfo("升级取消");
            }
        });
    }

    @Override
    public void onOTAError(final int code, final String msg) {
        if (getAutoTestView() != null) {
            getAutoTestView().onOTAError(code, msg);
        }
        // The message is logged twice: once directly on the calling thread and once posted with
        // the localized failure prefix.
        updateLogInfo("startOta has error : " + msg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLogInfo( getString(R.string.upgrade_failure)+msg);
            }
        });
    }

    @Override
    public void setPresenter(IOtaContract.IOtaPresenter otaHelper) {
        // Replaces the presenter used by this screen's later calls.
        this.otaHelper = otaHelper;
    }
}
