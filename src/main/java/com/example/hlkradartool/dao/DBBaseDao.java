/*
 * Wraps one SQLiteDatabase supplied by the caller. tabIsExist counts sqlite_master rows of type
 * table with the given name, and the finally block closes the cursor even when reading fails.
 */
package com.example.hlkradartool.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table helpers shared by the DAOs.
 */
public class DBBaseDao {
    private SQLiteDatabase mDB;

    public DBBaseDao(SQLiteDatabase db) {
        mDB = db;
    }

    public boolean tabIsExist(String tabName) {
        Cursor cursor = mDB.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tabName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
