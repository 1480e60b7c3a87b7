package com.example.hlkradartool.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.example.hlkradartool.util.Utils;

/**
 * A module found by the scan. Its scan record (hex) is read as advertising structures (length,
 * type, data); the manufacturer data (type FF) carries the firmware version, major (2 bytes) and
 * minor (4 bytes) little-endian as in the A001 reply, then a flag byte (bit 0: in upgrade mode).
 * No version: an old module; a version without the flag byte: no password check and no upgrade.
 */
@SuppressLint("MissingPermission")
public class SearchBLEDeviceInfo {

    private BluetoothDevice nowDevice;
    private String devName;
    private String MACAddress;
    private int iRSSI;
    private String strVerInfo = "";
    private BleDevType nowBleDevType = BleDevType.No_Receive_Old;
    private boolean isAllowUpgrade = false;
    private String strCtrPwd = "HiLink";

    public SearchBLEDeviceInfo(BluetoothDevice device, int iRSSI, String strScanRecord) {
        this.nowDevice = device;
        this.devName = device.getName();
        this.MACAddress = device.getAddress();
        this.iRSSI = iRSSI;

        int i = 0;
        while (i + 4 <= strScanRecord.length()) {
            int len = Integer.parseInt(strScanRecord.substring(i, i + 2), 16);
            if (len == 0 || i + 2 + len * 2 > strScanRecord.length()) {
                break;
            }
            String data = strScanRecord.substring(i + 4, i + 2 + len * 2);
            if (strScanRecord.substring(i + 2, i + 4).equalsIgnoreCase("FF") && data.length() >= 12) {
                strVerInfo = Utils.versionFromHex(data);
                nowBleDevType = BleDevType.Haved_Ver_No_CheckPwd_No_Upgrade_Haved_SPI;
                if (data.length() >= 14) {
                    nowBleDevType = BleDevType.Haved_Ver_Haved_CheckPwd_Haved_Upgrade_Haved_SPI;
                    isAllowUpgrade = (Integer.parseInt(data.substring(12, 14), 16) & 1) == 1;
                }
            }
            i += 2 + len * 2;
        }
    }

    public BluetoothDevice getNowDevice() {
        return nowDevice;
    }

    public String getDevName() {
        return devName;
    }

    public String getMACAddress() {
        return MACAddress;
    }

    public int getIRSSI() {
        return iRSSI;
    }

    public String getStrVerInfo() {
        return strVerInfo;
    }

    public BleDevType getNowBleDevType() {
        return nowBleDevType;
    }

    public boolean isAllowUpgrade() {
        return isAllowUpgrade;
    }

    public String getStrCtrPwd() {
        return strCtrPwd;
    }

    public void setStrCtrPwd(String strCtrPwd) {
        this.strCtrPwd = strCtrPwd;
    }
}
