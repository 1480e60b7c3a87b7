package com.smartIPandeInfo.data;

/**
 * Event posted on EventBus by DemoApplication: iCode says what happened to the device strMac
 * (0 link state in iParam: 1 connecting, 2 services found, 3 disconnected; 8192 data received;
 * 12288 read; 16384 written; 20480 MTU; 24576 scan result with the device in objects, RSSI in
 * iParam and the scan record in byteArray).
 */
public class MessageInfo {
    private int iCode;
    private String strMac;
    private int iParam;
    private boolean blParam;
    private String strParam;
    private Object objects;
    private byte[] byteArray;

    public MessageInfo(int iCode, String strMac) {
        this.iCode = iCode;
        this.strMac = strMac;
    }

    public int getICode() {
        return iCode;
    }

    public String getStrMac() {
        return strMac;
    }

    public int getIParam() {
        return iParam;
    }

    public void setIParam(int iParam) {
        this.iParam = iParam;
    }

    public void setBlParam(boolean blParam) {
        this.blParam = blParam;
    }

    public void setStrParam(String strParam) {
        this.strParam = strParam;
    }

    public Object getObjects() {
        return objects;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }
}
