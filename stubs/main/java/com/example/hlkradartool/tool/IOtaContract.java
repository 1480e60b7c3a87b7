// Stand-in for the OTA SDK demo's IOtaContract: the view the upgrade screens implement and the presenter they drive.
package com.example.hlkradartool.tool;

import android.bluetooth.BluetoothDevice;

public interface IOtaContract {

    interface IOtaView {
        boolean isViewShow();

        void setPresenter(IOtaPresenter presenter);

        void onConnection(BluetoothDevice device, int status);

        void onMandatoryUpgrade();

        void onOTAStart();

        void onOTAReconnect(String address);

        void onOTAProgress(int type, float progress);

        void onOTAStop();

        void onOTACancel();

        void onOTAError(int code, String message);
    }

    interface IOtaPresenter {
        void start();

        void destroy();

        boolean isOTA();

        boolean isDevConnected();

        void reconnectDev(String address);

        void startOTA(String filePath);
    }
}
