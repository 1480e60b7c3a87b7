// Stand-in for the inuker BLE client library (com.inuker.bluetooth.library): constants.
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = Code.REQUEST_SUCCESS;
}
