/*
 * Holds a MAC, the device's name and a second name, all set by the constructor. id is only set
 * later through setId and is 0 until then.
 */
package com.example.hlkradartool.dao;

/**
 * One row of the DeviceInfo table.
 */
public class DeviceInfoCache {
    private int id;
    private String mac;
    private String deviceName;
    private String newName;

    public DeviceInfoCache(String mac, String deviceName, String newName) {
        this.mac = mac;
        this.deviceName = deviceName;
        this.newName = newName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getNewName() {
        return newName;
    }
}
