/*
 * Serves as the process-wide hub for Bluetooth LE radar devices. It keeps one BluetoothLeClass per
 * device address, starts connections and scans, and turns each connection callback into a
 * MessageInfo posted on EventBus for screens to receive. Incoming notification text, a hex string,
 * is joined to a per-address buffer and cut into complete frames by parseByData or
 * parseByData2412, which pass each frame to DataAnalysisHelper. onCreate sets the singleton, the
 * preference file and the HTTP client, so static and preference accessors need it to have run.
 * initBLEClass must supply the adapter before any connect or scan call.
 */
package com.example.hlkradartool.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.BluetoothLeClass;
import com.example.hlkradartool.data.DataAnalysisHelper;
import com.example.hlkradartool.data.SendDataHelper;
import com.example.hlkradartool.http.HttpVolume;
import com.example.hlkradartool.http.NewAppInfoCache;
import com.example.hlkradartool.util.Utils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.smartIPandeInfo.data.MessageInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import update.UpdateAppUtils;

public class DemoApplication extends Application implements BluetoothLeClass.OnBLEConnectStateListener {

    private String TAG = "DemoApplication";

    private BluetoothAdapter bluetoothAdapter;

    public String strNowDevMac = "";//记录当前公用连接的设备 Mac

    private static DemoApplication demoApplication = null;


    private SharedPreferences pref = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (demoApplication == null) {
            demoApplication = this;
        }

        // Every preference accessor below reads this field, so they can be used only after
        // onCreate has run.
        pref = getSharedPreferences("SharedPreferencesInfo", MODE_PRIVATE);

        UpdateAppUtils.init(this);

        initOkGo();

    }

    /**
     * Reads false when the key was never stored, because getBooleanBySharedPreferences defaults to
     * false.
     */
    public boolean isOnlyTest() {
        return getBooleanBySharedPreferences("isOnlyTest");
    }

    public void setOnlyTest(boolean isOnlyTest) {
        saveBooleanBySharedPreferences("isOnlyTest", isOnlyTest);
    }

    private void initOkGo() {
        // The 5000 ms timeouts apply to every request made through OkGo, and cookies are kept by a
        // database-backed store.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 其他统一的配置
        //自定义数据库存储管理
        builder.cookieJar(new CookieJarImpl(new DBCookieStore(this)));
        builder.readTimeout(5000L, TimeUnit.MILLISECONDS);  //全局的读取超时时间
        builder.writeTimeout(5000L, TimeUnit.MILLISECONDS); //全局的写入超时时间
        builder.connectTimeout(5000L, TimeUnit.MILLISECONDS);   //全局的连接超时时间

        // With NO_CACHE every request goes to the network, and a failed request is retried up to 2
        // more times.
        OkGo.getInstance().init(this)
                        //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置OkHttpClient，不设置将使用默认的
                .setCacheMode(CacheMode.NO_CACHE)               //全局统一缓存模式，不使用缓存
                .setCacheTime(-1L)    //全局统一缓存时间，永不过期
                .setRetryCount(2);                               //全局统一超时重连次数
    }

    /**
     * 初始化SDK
     */
    public void initSDK() {
        //打开调试模式
        UMConfigure.setLogEnabled(true);
        // 此处为预初始化  应用在用户同意《隐私政策》后再调用下面的初始化代码
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "APP-KEY");
        //初始化组件化基础库, 所有友盟业务SDK都必须调用此初始化接口。
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "APP-KEY", 1, "");
        //设置全局采用页面统计的模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Goes through getInstance, so it works only after onCreate has set the singleton; the
     * directory is created on first use.
     */
    public static String getAppCacheDirPath() {
        File file = new File(getInstance().getFilesDir().getAbsolutePath(), "HLKRadarTool");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public static DemoApplication getInstance() {
        return demoApplication;
    }

    public void saveValueBySharedPreferences(String key, String value) {

        // commit writes synchronously before returning, unlike apply.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getValueBySharedPreferences(String key) {

        return pref.getString(key, "");
    }

    public void saveBooleanBySharedPreferences(String key, Boolean isSettings) {

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, isSettings);
        editor.commit();
    }

    public Boolean getBooleanBySharedPreferences(String key) {

        return pref.getBoolean(key, false);
    }

    //连接的设备的Mac与连接对象
    private HashMap<String, BluetoothLeClass> bluetoothLeClassHashMap = new HashMap<>();

    //获取已连接的蓝牙设备列表
    public List<String> getBleDevMacListByConnected() {

        // Keys are added when a connection attempt starts and removed in onDisconnect, so the list
        // also holds devices still connecting. The result is a new list, so callers may change it.
        List<String> strings = new ArrayList<>();

        for (String s : bluetoothLeClassHashMap.keySet()) {
            strings.add(s);
        }
        return strings;
    }

    //获取指定已连接设备的发送数据对象
    public SendDataHelper getBleDevSendByMac(String mac) {

        // Null for an unknown address; for a known one the helper itself may still be null, which
        // is why getSendDataHelperMapSize and startSendDataByBLE test it.
        if (bluetoothLeClassHashMap.get(mac) == null) {
            return null;
        }
        return bluetoothLeClassHashMap.get(mac).sendDataHelper;
    }

    //获取发送数据对象的数量
    public int getSendDataHelperMapSize() {

        // Counts only entries whose helper is set, so it can be smaller than the list from
        // getBleDevMacListByConnected.
        int count = 0;
        for (String s : bluetoothLeClassHashMap.keySet()) {
            if (bluetoothLeClassHashMap.get(s).sendDataHelper != null) {
                count++;
            }
        }

        return count;
    }

    //初始化BLE连接信息集合对象
    public void initBLEClass(BluetoothAdapter bluetoothAdapter) {

        // Clearing drops the stored connections without calling manualDisconnect on them;
        // clearAllBLEDev is the method that disconnects first. The adapter kept here is used by
        // scanning, connecting and the name lookup in OnCharacteristicRecv.
        this.bluetoothAdapter = bluetoothAdapter;
        bluetoothLeClassHashMap.clear();
    }

    //连接蓝牙设备
    public void startConnectBLEDev(BluetoothDevice bluetoothDevice) {

        // A device already in the map gets the same status 2 that onServiceDiscover posts, so
        // listeners treat it as ready without a second connect.
        if (bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()) != null) {// 已经连接有直接发送
            MessageInfo messageInfo = new MessageInfo(0, bluetoothDevice.getAddress());
            messageInfo.setIParam(2);
            EventBus.getDefault().post(messageInfo);

        } else {//新连接
            // The entry is stored before connect runs, so the callbacks that look up this address
            // find it; the reconnect counter starts at zero for each fresh connection.
            BluetoothLeClass bluetoothLeClass = new BluetoothLeClass(this, this, bluetoothAdapter);
            bluetoothLeClassHashMap.put(bluetoothDevice.getAddress(), bluetoothLeClass);
            bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()).iAutoReConnectCount = 0;
            bluetoothLeClassHashMap.get(bluetoothDevice.getAddress()).connect(bluetoothDevice);
        }
    }

    //获取指定的连接对象
    public BluetoothLeClass getBleDevLeClass(String mac) {

        return bluetoothLeClassHashMap.get(mac);
    }

    //断开连接
    public void disConnectBLEDev(String mac) {

        if (bluetoothLeClassHashMap.get(mac) != null) {
            // This method does not remove the entry itself; onDisconnect does that when the
            // connection reports it closed.
            bluetoothLeClassHashMap.get(mac).manualDisconnect();
        }
    }

    //清除所有连接信息，全部断开连接
    public void clearAllBLEDev() {

        // Iterates a copy of the keys, so removing entries inside the loop, or in onDisconnect if
        // it runs meanwhile, does not throw ConcurrentModificationException.
        for (String s : new ArrayList<>(bluetoothLeClassHashMap.keySet())) {
            BluetoothLeClass bluetoothLeClass = bluetoothLeClassHashMap.get(s);
            if (bluetoothLeClass != null) {
                bluetoothLeClass.manualDisconnect();
            }
            bluetoothLeClassHashMap.remove(s);
        }
    }

    //BLE蓝牙设备状态回调
    @Override
    public void onConnectting(String address) {
        // Connection status travels as MessageInfo code 0, with iParam 1 for connecting, 2 for
        // services ready and 3 for disconnected, as set in these callbacks.
        MessageInfo messageInfo = new MessageInfo(0, address);
        messageInfo.setIParam(1);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onConnected(String address) {

        bluetoothLeClassHashMap.get(address).startGatService();
    }

    @Override
    public void onDisconnect(String address, String strParam) {

        // Removing the entry makes a later startConnectBLEDev build a new connection instead of
        // reporting status 2; strParam is forwarded as the disconnect detail.
        bluetoothLeClassHashMap.remove(address);

        MessageInfo messageInfo = new MessageInfo(0, address);
        messageInfo.setIParam(3);
        messageInfo.setStrParam(strParam);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onServiceDiscover(String address) {
        MessageInfo messageInfo = new MessageInfo(0, address);
        messageInfo.setIParam(2);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void OnCharacteristicRecv(String address, String strInfo) {
        // Each notification first calls StopSend on the device's send helper, then posts the raw
        // hex text under code 8192, then buffers it for frame parsing. A remote name containing
        // the checked string selects parseByData2412; any other name, including a null one that
        // String.valueOf turns into the text null, selects parseByData.
        bluetoothLeClassHashMap.get(address).sendDataHelper.StopSend();
        MessageInfo messageInfo = new MessageInfo(8192, address);
        messageInfo.setStrParam(strInfo);
        EventBus.getDefault().post(messageInfo);

        //将接收到的蓝牙数据进行解析
        if (String.valueOf(bluetoothAdapter.getRemoteDevice(address).getName()).contains("HLK-LD2412"))
            parseByData2412(address, strInfo);
        else
            parseByData(address, strInfo);
    }

    @Override
    public void OnCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status, String strInfo) {

        // Code 16384 carries the write result: blParam is true only for GATT_SUCCESS.
        MessageInfo messageInfo = new MessageInfo(16384, address);
        messageInfo.setBlParam(status == BluetoothGatt.GATT_SUCCESS);
        messageInfo.setStrParam(strInfo);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {

        // Code 12288 only signals that a read finished; neither status nor characteristic is
        // forwarded.
        MessageInfo messageInfo = new MessageInfo(12288, address);
        EventBus.getDefault().post(messageInfo);
    }

    @Override
    public void onChangeMTUListener(String address, Boolean isSucceed, int mtu) {

        MessageInfo messageInfo = new MessageInfo(20480, address);
        messageInfo.setBlParam(isSucceed);
        messageInfo.setIParam(mtu);
        EventBus.getDefault().post(messageInfo);
    }

    //单次全部发数据
        public void startSendDataByBLE(String address, String sendDataString, boolean isOutLogSend) {

        // Sends only when the address has both a connection and a send helper; otherwise listeners
        // get the same code 16384 failure that a failed write produces, with the not-connected
        // text, so one handler covers both.
        if (bluetoothLeClassHashMap.get(address) != null && bluetoothLeClassHashMap.get(address).sendDataHelper != null) {
            bluetoothLeClassHashMap.get(address).sendDataHelper.StartSendData(sendDataString, isOutLogSend);
        } else {

            MessageInfo messageInfo = new MessageInfo(16384, address);
            messageInfo.setBlParam(false);
            messageInfo.setStrParam(getString(R.string.shebei_wei_lianjie));
            EventBus.getDefault().post(messageInfo);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    private boolean isScanning = false;
    private Timer scanTimer;

    public void startScanBLEDev() {

        // isScanning turns true at once, although the scan itself starts 3000 ms later.
        isScanning = true;
        Log.e(TAG, "startScanBLEDev: 停止扫描后倒计时3秒后开始搜索...");
        bluetoothAdapter.stopLeScan(leScanCallback);
        if (scanTimer != null) scanTimer.cancel();
        // Cancelling the previous timer first means repeated calls within 3 s start only one scan,
        // from the latest call.
        final Timer timer = scanTimer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothAdapter.startLeScan(leScanCallback);
                // The Timer ends with its one task, so its thread does not stay behind.
                timer.cancel();
            }
        }, 3000);
    }

    public void stopScanBLEDev() {

        isScanning = false;
        // A scan still waiting for its delay does not start after this stop.
        if (scanTimer != null) scanTimer.cancel();

        bluetoothAdapter.stopLeScan(leScanCallback);

        Log.e(TAG, "startScanBLEDev: 停止搜索...");

    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {

            // Advertisements without a device name are dropped before anything is logged or
            // posted.
            if (null == bluetoothDevice.getName() || bluetoothDevice.getName().length() == 0) {
                return;
            }

            Log.e(TAG, "leScanCallback: " + bluetoothDevice.getName() + ",type:" + bluetoothDevice.getType() + ",rssi:" + rssi);

            // Code 24576 carries each named scan result: the device, its rssi in iParam and the
            // raw advertisement bytes.
            MessageInfo messageInfo = new MessageInfo(24576, bluetoothDevice.getAddress());
            messageInfo.setObjects(bluetoothDevice);
            messageInfo.setIParam(rssi);
            messageInfo.setByteArray(bytes);
            EventBus.getDefault().post(messageInfo);
        }
    };

    //临时保存UART接收的当前未解析的数据
    Map<String, String> dataBufferMapBLE = new HashMap<>();

    /**
     * 对接收的数据按照数据协议进行解析
     * 数据结构：协议头4字节长度+数据长度2字节+数据区+协议尾部4字节长度
     *
     * @param data 接收的数据
     */
    public void parseByData(String strAddress, String data) {

        // Text left from earlier notifications for this address is put in front, so a frame split
        // across notifications is joined here; the buffer map is shared with parseByData2412.
        String dataBuffer = dataBufferMapBLE.get(strAddress);
        if (dataBuffer == null) {
            dataBuffer = "";
        }
        String data1 = dataBuffer + data;

        // Twelve hex characters hold the 4-byte header and the 2-byte length, the least needed to
        // know the frame size.
        while (data1.length() >= 12) { //byte 有2个十六进制数组成

            //截取数据起始符
            String startStr = data1.substring(0, 8);
            if (startStr.equalsIgnoreCase("FDFCFBFA") || startStr.equalsIgnoreCase("F4F3F2F1")) {
                //截取数据长度
                String lenStr = data1.substring(8, 12);
                //将截取的长度取出来后，反转
                lenStr = Utils.reversalHex(lenStr);
                int len = Integer.parseInt(lenStr, 16);
                // Frame length in hex characters is 8 header plus 4 length plus 2 per data byte
                // plus 8 tail; if the reversed length field reads 0002, len is 2 and dataLen is
                // 2*2+12+8 = 24.
                int dataLen = len * 2 + 12 + 8;
                // A shorter buffer holds only part of the frame, so the loop stops and the rest is
                // kept for the next notification.
                if (data1.length() >= dataLen) {//有没有数据尾部
                    //取出可能的尾部数据
                    String endStr = data1.substring(dataLen - 8, dataLen);
                    // Header and tail must belong to the same pair; a header of one kind with the
                    // other kind's tail is rejected.
                    if (startStr.equalsIgnoreCase("FDFCFBFA") && endStr.equalsIgnoreCase("04030201")
                            || startStr.equalsIgnoreCase("F4F3F2F1") && endStr.equalsIgnoreCase("F8F7F6F5")) {//数据包完整
                        String strData = data1.substring(0, dataLen);
                        Log.e(TAG, "设备：" + strAddress + ",接收蓝牙有效数据：" + strData);

                        DataAnalysisHelper.Companion.getInstance(demoApplication).startDataAnalysis(strAddress, strData);

                        //将有效的数据从总数据中去除
                        data1 = data1.substring(dataLen);
                    } else {//数据包不完整，剔除起始符后在进行蓝牙数据循环
                        // Only one byte is dropped, so a real header that starts inside the
                        // rejected bytes can still be found on a later pass.
                        data1 = data1.substring(2);
                        continue;
                    }
                } else {//不够数据包长度，等下一次数据过来后再解析
                    break;
                }

            } else {//非固定头部数据，剔除前两个数据，再继续匹配固定头部
                // Dropping one byte at a time lets the loop find the next header after noise or a
                // lost fragment.
                data1 = data1.substring(2);
                continue;
            }
        }

        //将不够解析数据的数据暂存起来，等待下一次数据过来后拼接有效数据
        dataBufferMapBLE.put(strAddress, data1);
    }

    /**
     * Works like parseByData but accepts only the FDFCFBFA header with the 04030201 tail, and also
     * takes 14-character frames that start with AAAA and hold 5555 at characters 10 to 13; both
     * kinds go to startDataAnalysis2412.
     */
    public void parseByData2412(String strAddress, String data) {

        String dataBuffer = dataBufferMapBLE.get(strAddress);
        if (dataBuffer == null) {
            dataBuffer = "";
        }
        String data1 = dataBuffer + data;

        while (data1.length() >= 12) { //byte 有2个十六进制数组成

            //截取数据起始符
            String startStr = data1.substring(0, 8);
            if (startStr.equalsIgnoreCase("FDFCFBFA")) {

                //截取数据长度
                String lenStr = data1.substring(8, 12);
                //将截取的长度取出来后，反转
                lenStr = Utils.reversalHex(lenStr);
                int len = Integer.parseInt(lenStr, 16);
                int dataLen = len * 2 + 12 + 8;
                if (data1.length() >= dataLen) {//有没有数据尾部
                    //取出可能的尾部数据
                    String endStr = data1.substring(dataLen - 8, dataLen);
                    if (startStr.equalsIgnoreCase("FDFCFBFA") && endStr.equalsIgnoreCase("04030201")) {//数据包完整
                        String strData = data1.substring(0, dataLen);
                        Log.e(TAG, "设备：" + strAddress + ",接收2412蓝牙有效数据：" + strData);
                        DataAnalysisHelper.Companion.getInstance(demoApplication).startDataAnalysis2412(strAddress, strData);

                        //将有效的数据从总数据中去除
                        data1 = data1.substring(dataLen);
                    } else {//数据包不完整，剔除起始符后在进行蓝牙数据循环
                        data1 = data1.substring(2);
                        continue;
                    }
                } else {//不够数据包长度，等下一次数据过来后再解析
                    break;
                }

            } else if (startStr.substring(0, 4).equalsIgnoreCase("AAAA")) {

                // The short frame is 7 bytes, so with only 12 or 13 characters buffered the loop
                // waits for more instead of dropping data.
                if (data1.length() >= 14) {

                    // Only the AAAA start and the 5555 marker are checked; the three bytes between
                    // them are passed on as received.
                    if (data1.substring(10, 14).equalsIgnoreCase("5555")) {
                        String strData = data1.substring(0, 14);
                        Log.e(TAG, "设备：" + strAddress + ",接收2412蓝牙有效数据：" + strData);

                        DataAnalysisHelper.Companion.getInstance(demoApplication).startDataAnalysis2412(strAddress, strData);

                        data1 = data1.substring(14);
                    } else {
                        data1 = data1.substring(2);
                        continue;
                    }
                } else {
                    break;
                }

            } else {//非固定头部数据，剔除前两个数据，再继续匹配固定头部
                data1 = data1.substring(2);
                continue;
            }
        }

        //将不够解析数据的数据暂存起来，等待下一次数据过来后拼接有效数据
        dataBufferMapBLE.put(strAddress, data1);
    }

    //下载最新的固件程序
    public void downloadFirmware(NewAppInfoCache newAppInfoCache) {

        // The callbacks only log the outcome and ignore progress, so no listener is told about the
        // download.
        HttpVolume.getInstance().onDownloadFirmware(true, newAppInfoCache.getFile_name(), newAppInfoCache.getFile_size(),
                newAppInfoCache.getType_id(), new HttpVolume.HttpDownloadCallBack() {
                    @Override
                    public void onSuccess(int tag, final Object obj) {
                        Log.e(TAG, "onSuccess: 固件下载成功" + obj);
                    }

                    @Override
                    public void onError(int tag, final String errorMsg) {

                        Log.e(TAG, "onError: 固件下载失败" + errorMsg);
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
    }
}
