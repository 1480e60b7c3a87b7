// Stand-in for the OTA SDK demo's OtaPresenter: sends a firmware file to the module over BleManager's GATT
// link. Frames as the radar commands (FD FC FB FA, length, word, value, 04 03 02 01), each answered by
// word|0x0100 + status: F000 size(4) crc32(4) = check (progress type 0), F100 offset(4) data = transfer
// (type 1), F200 = end; the module then checks the image and restarts with the image's version.
package com.example.hlkradartool.tool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.hlkradartool.tool.ota.ble.BleManager;
import com.example.hlkradartool.tool.ota.ble.interfaces.BleEventCallback;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.zip.CRC32;

public class OtaPresenter implements IOtaContract.IOtaPresenter {
    private static final int CHUNK = 128, TIMEOUT_MS = 5000;
    private final IOtaContract.IOtaView view;
    private final Context context;
    private final BleManager bleManager = BleManager.getInstance();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<byte[]> dataListener = this::onData;
    private final Runnable timeout = () -> fail(2, "the module did not answer");
    private byte[] image;
    private int offset;

    private final BleEventCallback linkCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            view.onConnection(device, status);
            if (status == BluetoothProfile.STATE_DISCONNECTED && isOTA()) fail(3, "the link was lost");
        }
    };

    public OtaPresenter(IOtaContract.IOtaView view, Context context) {
        this.view = view;
        this.context = context;
        bleManager.init(context);
        bleManager.registerBleEventCallback(linkCallback);
    }

    @Override
    public void start() {
        bleManager.setDataListener(dataListener);
    }

    @Override
    public void destroy() {
        if (isOTA()) {
            stopTransfer();
            view.onOTACancel();
        }
        bleManager.clearDataListener(dataListener);
        bleManager.unregisterBleEventCallback(linkCallback);
    }

    @Override
    public boolean isOTA() {
        return image != null;
    }

    @Override
    public boolean isDevConnected() {
        return bleManager.isConnected();
    }

    @Override
    public void reconnectDev(String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bleManager.connectBleDevice(manager.getAdapter().getRemoteDevice(address));
    }

    @Override
    public void startOTA(String filePath) {
        if (!bleManager.isConnected()) {
            view.onOTAError(1, "the device is not connected");
            return;
        }
        try {
            image = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            view.onOTAError(1, "cannot read the firmware file " + filePath);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        offset = 0;
        view.onOTAStart();
        view.onOTAProgress(0, 0);
        send(0xF0, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length).putInt((int) crc.getValue()).array());
    }

    private void onData(byte[] f) {
        int word = f.length >= 10 && (f[0] & 0xFF) == 0xFD && f[7] == 1 ? f[6] & 0xFF : 0;
        if (!isOTA() || word < 0xF0 || word > 0xF2) return;
        main.removeCallbacks(timeout);
        if (f[8] != 0 || f[9] != 0) {
            fail(4, String.format("the module refused %02X00", word));
            return;
        }
        if (word == 0xF2) {
            stopTransfer();
            view.onOTAStop();
            return;
        }
        view.onOTAProgress(word == 0xF0 ? 0 : 1, word == 0xF0 ? 100 : offset * 100f / image.length);
        if (offset < image.length) {
            int n = Math.min(CHUNK, image.length - offset);
            send(0xF1, ByteBuffer.allocate(4 + n).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).put(image, offset, n).array());
            offset += n;
        } else {
            send(0xF2, new byte[0]);
        }
    }

    private void send(int word, byte[] value) {
        ByteBuffer frame = ByteBuffer.allocate(14 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0xFAFBFCFD).putShort((short) (2 + value.length)).put((byte) word).put((byte) 0).put(value).putInt(0x01020304);
        main.postDelayed(timeout, TIMEOUT_MS);
        if (!bleManager.writeData(frame.array())) fail(3, "the write failed");
    }

    private void fail(int code, String message) {
        stopTransfer();
        view.onOTAError(code, message);
    }

    private void stopTransfer() {
        image = null;
        main.removeCallbacks(timeout);
    }
}
