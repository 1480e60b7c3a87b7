package com.example.hlkradartool.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.hlkradartool.util.Utils;

/**
 * Writes one command (hex text) to the module's write characteristic, and writes it again every
 * second, three times in all, until StopSend: DemoApplication stops it when the module answers.
 */
public class SendDataHelper {

    private static final String TAG = "SendDataHelper";
    private static final int RESEND_TIME = 1000, SEND_TIMES = 3;

    private final BluetoothLeClass bluetoothLeClass;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private byte[] sendData;
    private int iSendCount;

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothLeClass.writeData(sendData);
            if (++iSendCount < SEND_TIMES) {
                mHandler.postDelayed(this, RESEND_TIME);
            }
        }
    };

    public SendDataHelper(BluetoothLeClass bluetoothLeClass) {
        this.bluetoothLeClass = bluetoothLeClass;
    }

    public void StartSendData(String strData, boolean isOutLogSend) {
        if (isOutLogSend) {
            Log.e(TAG, "StartSendData: " + strData);
        }
        StopSend();
        sendData = Utils.hexStringToBytes(strData);
        iSendCount = 0;
        sendRunnable.run();
    }

    public void StopSend() {
        mHandler.removeCallbacks(sendRunnable);
    }
}
