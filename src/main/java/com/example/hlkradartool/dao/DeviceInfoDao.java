/*
 * Stores DeviceInfoCache rows in the DeviceInfo table and reads them back. The constructor must
 * run first: it opens or reuses the shared static handle, wraps it in DBBaseDao to check for the
 * table, and creates the table if missing. makeValues writes the three text fields, leaving the ID
 * to AUTOINCREMENT on insert, and update and delete select rows by that ID. The row mapper turns a
 * cursor row back into a cache object, and closeDb closes the handle every instance shares.
 */
package com.example.hlkradartool.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for the DeviceInfo table. The database handle is static, so every instance shares
 * the one that is open.
 */
public class DeviceInfoDao {
    static SQLiteDatabase mDB;
    DBBaseDao mBaseDao;
    /**
     * Looks each column up by name, so the query feeding it must select all four columns; a
     * missing one gives index -1.
     */
    private static final SQLiteTemplate.RowMapper<DeviceInfoCache> mRowMapper_DeviceInfo = new SQLiteTemplate.RowMapper<DeviceInfoCache>() {
        @Override
        public DeviceInfoCache mapRow(Cursor cursor, int rowNum) {
            int id = cursor.getInt(cursor.getColumnIndex(DBContent.DeviceInfo.DeviceColumns.id));
            String macAddress = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.DeviceColumns.deviceMAC));
            String deviceName = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.DeviceColumns.deviceName));
            String newName = cursor.getString(cursor.getColumnIndex(DBContent.DeviceInfo.DeviceColumns.newName));


            DeviceInfoCache deviceData = new DeviceInfoCache(macAddress,deviceName,newName);
            // The ID is set separately because the cache constructor takes only the three text
            // fields.
            deviceData.setId(id);

            return deviceData;
        }
    };

    public DeviceInfoDao(Context context) {
        // The database file sits in the app's private files directory and is created on first use.
        // It is opened again only when no handle is open, so an open one is never left behind.
        if (mDB == null || !mDB.isOpen())
            mDB = SQLiteDatabase.openOrCreateDatabase((context.getFilesDir().getAbsolutePath() + "/" + DBContent.DeviceInfo.DB_NAME), null);
        if (mDB != null) {
            mBaseDao = new DBBaseDao(mDB);
        }
        if (!mBaseDao.tabIsExist(DBContent.DeviceInfo.DEVICE_INFO)) {
            mDB.execSQL(DBContent.DeviceInfo.getCreateDeviceInfoSQL());
        }

    }

    /**
     * Returns 0 unless insert throws, then -1; the new row ID that insert returns is not passed
     * back, so callers wanting the ID must query for it.
     */
    public int insertSingleData(DeviceInfoCache dataCache) {
        try {
            mDB.insert(DBContent.DeviceInfo.DEVICE_INFO, null, makeValues(dataCache));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * ID is left out, so insert lets AUTOINCREMENT pick one and update never changes a row's ID.
     */
    private ContentValues makeValues(DeviceInfoCache dataCache) {
        ContentValues values = new ContentValues();

        values.put(DBContent.DeviceInfo.DeviceColumns.deviceMAC, dataCache.getMac());
        values.put(DBContent.DeviceInfo.DeviceColumns.deviceName, dataCache.getDeviceName());
        values.put(DBContent.DeviceInfo.DeviceColumns.newName, dataCache.getNewName());
        return values;
    }

    /**
     * Closes the static handle, so calls through any instance fail until a new DeviceInfoDao is
     * constructed, which reopens it.
     */
    public void closeDb() {
        mDB.close();
    }



    /**
     * The ID is joined into the WHERE text, e.g. "ID = 5"; the result is the number of rows
     * changed, 0 when no row has that ID. Unlike insert and delete, exceptions are not caught
     * here.
     */
    public int updateData(DeviceInfoCache updataData) {
        ContentValues values = makeValues(updataData);
        return mDB.update(DBContent.DeviceInfo.DEVICE_INFO, values, DBContent.DeviceInfo.DeviceColumns.id + " = " + updataData.getId(), null);
    }

    /**
     * Binds the ID as an argument, e.g. "5"; returns the rows deleted, or -1 if delete throws.
     */
    public int deleteData(DeviceInfoCache deletedData) {
        try {
            return mDB.delete(DBContent.DeviceInfo.DEVICE_INFO,
                    DBContent.DeviceInfo.DeviceColumns.id + " = ? ", new String[]{deletedData.getId()+""});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * The string is matched against the ID column, not the MAC, so pass an ID such as "5".
     */
    public int deleteDeviceData(String deleteData) {
        try {
            return mDB.delete(DBContent.DeviceInfo.DEVICE_INFO,
                    DBContent.DeviceInfo.DeviceColumns.id + " = ? ", new String[]{deleteData+""});
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
