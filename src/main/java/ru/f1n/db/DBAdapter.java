/*
 * Wraps an SQLiteOpenHelper for a local database named "feeds". The first time the database is
 * created, it gets a table urls with auto-numbered ids and url text. A caller calls Open or
 * OpenForRead before GetDataBaseOpen, since those calls store the handle it returns, and calls
 * Close when done.
 */
package ru.f1n.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

    private static final String DATABASE_NAME = "feeds";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    /**
     * Made once in the constructor. Every open and close goes through this one helper.
     */
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;
    static final String LOG_TAG = "F1News_Sqlite";

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Returns the handle stored by the latest Open or OpenForRead call, and null before either has
     * run.
     */
    public SQLiteDatabase GetDataBaseOpen() throws SQLException {
        return db;
    }

    public DBAdapter Open() throws SQLiteException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public DBAdapter OpenForRead() throws SQLiteException {
        db = DBHelper.getReadableDatabase();
        return this;
    }

    /**
     * Closes through the helper, but the handle field keeps its old value.
     */
    public void Close() {
        DBHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "--- onCreate database ---");
            String CREATE_TABLE = "create table urls (id integer primary key autoincrement, url text);";
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
