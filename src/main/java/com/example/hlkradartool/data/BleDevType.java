/*
 * Three Bluetooth device kinds, by version, password check, upgrade and SPI support.
 */
package com.example.hlkradartool.data;

public enum BleDevType {
    No_Receive_Old,
    Haved_Ver_No_CheckPwd_No_Upgrade_Haved_SPI,
    Haved_Ver_Haved_CheckPwd_Haved_Upgrade_Haved_SPI;
}
