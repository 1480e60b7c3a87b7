/*
 * Holds one entry of the firmware list that HttpVolume builds from a result array, mapped by Gson
 * from JSON keys that match the field names. Unlike NewAppInfoCache, its date and ids are numeric
 * and its string fields have no initial values. Two extra fields, versionType and isSelect, start
 * at 2 and false and change only through their setters or matching JSON keys. Version and size
 * strings are derived the same way as in NewAppInfoCache.
 */
package com.example.hlkradartool.http;

import java.io.Serializable;

public class VersionListInfoCache implements Serializable {

    /**
     * 历史版本缓存
     */
    private long create_date;
    /**
     * getVersionInfo needs this to be non-null, and it stays null when the JSON has no file_name
     * key.
     */
    private String file_name;
    private String file_path;
    private int file_size;
    private String file_suffix;
    private int firmware_id;
    private String is_new;
    private String remark;
    private String english;
    private int type_id;
    /**
     * Starts at 2; only setVersionType or a versionType key in the JSON changes it.
     */
    private int versionType = 2;


    /**
     * Selection flag that stays false until setSelect or an isSelect key in the JSON sets it.
     */
    private boolean isSelect = false;

    public long getCreate_date() {
        return create_date;
    }

    public void setCreate_date(long create_date) {
        this.create_date = create_date;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getFile_size() {
        return file_size;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public String getFile_suffix() {
        return file_suffix;
    }

    public void setFile_suffix(String file_suffix) {
        this.file_suffix = file_suffix;
    }

    public int getFirmware_id() {
        return firmware_id;
    }

    public void setFirmware_id(int firmware_id) {
        this.firmware_id = firmware_id;
    }

    public String getIs_new() {
        return is_new;
    }

    public void setIs_new(String is_new) {
        this.is_new = is_new;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public int getType_id() {
        return type_id;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    /**
     * 获取该条固件的版本号
     */
    public String getVersionInfo() {
        // Uses the same rule as NewAppInfoCache: sensor_2.0.1.bin gives 2.0.1, and a name with no
        // dot after its last underscore, or with no underscore at all, gives 0.0.0.
        String strVersion = "0.0.0";
        if (file_name.indexOf("_") >= 0 && file_name.lastIndexOf(".") > file_name.lastIndexOf("_")) {

            //从源字符串的最后往前匹配
            strVersion = file_name.substring(file_name.lastIndexOf("_") + 1);
            strVersion = strVersion.substring(0, strVersion.lastIndexOf("."));
        }

        return strVersion;
    }

    /**
     * 获取文件大小
     */
    public String getFileSizeInfo() {

        // Megabytes with two decimals: 524288 bytes gives 0.50MB, and 0 bytes gives 0.00MB.
        float ffile_size = file_size / (1024 * 1024.0f);
        return String.format("%.2f", ffile_size) + "MB";
    }

    public int getVersionType() {
        return versionType;
    }

    public void setVersionType(int versionType) {
        this.versionType = versionType;
    }
}
