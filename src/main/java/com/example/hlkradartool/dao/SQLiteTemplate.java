package com.example.hlkradartool.dao;

import android.database.Cursor;

/**
 * Row mapping for queries on the app database.
 */
public class SQLiteTemplate {

    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int rowNum);
    }
}
