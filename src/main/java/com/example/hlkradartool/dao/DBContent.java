/*
 * Holds the names the device database is built on: the database file name, the DeviceInfo table
 * name, its column names and the CREATE TABLE statement built from them. The DAO uses these same
 * constants in SQL, ContentValues and cursor lookups, so every place names a column the same way.
 */
package com.example.hlkradartool.dao;

public class DBContent {
    public static final String ACTION_NAME_KEY = "ACTION_NAME_KEY";
    public static final String ACTION_NUMBER_KEY = "ACTION_NUMBER_KEY";
    public static final String ACTION_SWITCH_KEY = "ACTION_SWITCH_KEY";

    public static class DeviceInfo {
        public static final String DB_NAME         = "HLK_RADAR.db";   // 数据库名
        public static final String DEVICE_INFO     = "DeviceInfo";       // 数据表名

        /**
         * These strings are the literal column names stored in the database file, so renaming one
         * leaves existing tables with the old name.
         */
        public static class DeviceColumns {
            public static final String id          = "ID";             // int
            public static final String deviceMAC    = "deviceMAC";       // String
            public static final String deviceName        = "deviceName";          // String
            public static final String newName     = "newName";       // String
        }

        /**
         * Builds "CREATE TABLE DeviceInfo('ID' INTEGER PRIMARY KEY AUTOINCREMENT ,'deviceMAC' TEXT
         * NOT NULL, ..." with no IF NOT EXISTS, so it fails if the table is already there; the
         * caller checks first. Every text column is NOT NULL, so a row with a null name is
         * rejected.
         */
        public static String getCreateDeviceInfoSQL() {
            StringBuilder tableBuilder = new StringBuilder();
            tableBuilder.append("CREATE TABLE ")
                    .append(DEVICE_INFO)
                    .append("(")
                    .append("'").append(DeviceColumns.id).append("'")
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT ,")
                    .append("'").append(DeviceColumns.deviceMAC).append("'")
                    .append(" TEXT NOT NULL, ")
                    .append("'").append(DeviceColumns.deviceName).append("'")
                    .append(" TEXT NOT NULL, ")
                    .append("'").append(DeviceColumns.newName).append("'")
                    .append(" TEXT NOT NULL )");
            return tableBuilder.toString();
        }

    }
}
