/*
 * Holds one firmware or app record as Gson maps it from a server response's result object, with
 * field names matching the JSON keys. Besides plain accessors, it derives two display strings: a
 * version taken from the file name and a size in megabytes computed from the byte count.
 */
package com.example.hlkradartool.http;

import java.io.Serializable;

public class NewAppInfoCache implements Serializable {

    /**
     * These initial values stay in place for keys absent from the JSON, because Gson fills fields
     * of an object created by its no-argument constructor.
     */
    private String create_date = "";
    private String file_name = "";
    private String file_path = "";
    private int file_size = 0;
    private String file_suffix = "";
    private String firmware_id = "";
    private String is_new = "";
    private String remark = "";
    private String type_id = "";

    /**
     * 获取该条固件的版本号
     */
    public String getVersionInfo() {
        // Returns the text between the last underscore and the last dot after it: radar_1.2.3.bin
        // gives 1.2.3. A name without an underscore, or whose last dot comes before its last
        // underscore, returns 0.0.0.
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

        // Divides the byte count by 1048576 and prints two decimals: 3145728 gives 3.00MB and
        // 1572864 gives 1.50MB.
        float ffile_size = file_size / (1024 * 1024.0f);
        return String.format("%.2f", ffile_size) + "MB";
    }


    public String getCreate_date() {
        return create_date;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public int getFile_size() {
        return file_size;
    }

    public String getFile_suffix() {
        return file_suffix;
    }

    public String getFirmware_id() {
        return firmware_id;
    }

    public String getIs_new() {
        return is_new;
    }

    public String getRemark() {
        return remark;
    }

    public String getType_id() {
        return type_id;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public void setFile_suffix(String file_suffix) {
        this.file_suffix = file_suffix;
    }

    public void setFirmware_id(String firmware_id) {
        this.firmware_id = firmware_id;
    }

    public void setIs_new(String is_new) {
        this.is_new = is_new;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }
}
