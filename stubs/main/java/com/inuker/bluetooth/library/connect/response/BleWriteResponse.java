// Stand-in for the inuker BLE client library (com.inuker.bluetooth.library): write result.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
