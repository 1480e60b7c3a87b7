// Stand-in for the inuker BLE client library (com.inuker.bluetooth.library): request result codes.
package com.inuker.bluetooth.library;

/**
 * Other codes give REQUEST_FAILED here; the library names each.
 */
public class Code {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_TIMEDOUT = -7;

    public static String toString(int code) {
        switch (code) {
            case REQUEST_SUCCESS:
                return "REQUEST_SUCCESS";
            case REQUEST_TIMEDOUT:
                return "REQUEST_TIMEDOUT";
            default:
                return "REQUEST_FAILED";
        }
    }
}
