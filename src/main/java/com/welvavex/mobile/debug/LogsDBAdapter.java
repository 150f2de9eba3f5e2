/*
 * Wraps a SQLite database named "Logs" that holds one table of timestamped log rows, each tagged
 * important or exception and stamped with the app version. A caller opens the adapter, which
 * builds a new LogsHelper and takes a writable database, then inserts, queries or deletes, then
 * closes it. Every data method uses mDb and so needs open first. The nested helper creates the
 * table on first use and adds the version column to databases from schema version 1.
 */
package com.welvavex.mobile.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.Application;

public class LogsDBAdapter {

    /**
     * Values stored in the type column; hasLogExceptions counts the rows holding TYPE_EXCEPTION.
     */
    public static final int TYPE_IMPORTANT = 0;
    public static final int TYPE_EXCEPTION = 1;
    public static final String KEY_ROWID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "version";
    private final String KEY_COUNT = "count";
    private static final String DATABASE_NAME = "Logs";
    /**
     * onUpgrade runs for stored databases below this number, so a schema change needs a higher
     * value and a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_TABLE_LOG = "logs";
    private static final String CREATE_LOG_TABLE =
            "create table " + DATABASE_TABLE_LOG + " ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_DATE + " integer not null, "
            + KEY_VERSION + " varchar, "
            + KEY_TYPE + " integer not null, "
            + KEY_MESSAGE + " blob not null" + ");";

    private SQLiteDatabase mDb;
    private LogsHelper logsHelper;
    private Context mContext;

    public LogsDBAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Each call creates a fresh helper and replaces the previous reference, so pair every open
     * with a close before opening again.
     */
    public LogsDBAdapter open() throws SQLException {
        logsHelper = new LogsHelper(mContext);
        mDb = logsHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        logsHelper.close();
    }

    public long insertExceptionLog(String message) {
        return insertLog(message, TYPE_EXCEPTION);
    }

    public long insertImportantLog(String message) {
        return insertLog(message, TYPE_IMPORTANT);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllLogs() {
        return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE_LOG, null);
    }

    public boolean hasLogExceptions() {
        // Counts the exception rows. If the cursor has no first row, the result stays false.
        Cursor mCursor = mDb.rawQuery("SELECT count(*) as " + KEY_COUNT + " FROM " + DATABASE_TABLE_LOG + " WHERE " + KEY_TYPE + "=" + TYPE_EXCEPTION, null);
        boolean hasLogExceptions = false;
        if (mCursor.moveToFirst()) {
            hasLogExceptions = mCursor.getInt(mCursor.getColumnIndex(KEY_COUNT)) > 0;
        }
        mCursor.close();
        return hasLogExceptions;
    }

    /**
     * The date is in epoch milliseconds, the unit deleteLogsBefore compares against; the message
     * string goes into the column declared as blob.
     */
    private long insertLog(String message, int iType) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, System.currentTimeMillis());
        initialValues.put(KEY_VERSION, Application.getInstance().getVersion());
        initialValues.put(KEY_TYPE, iType);
        initialValues.put(KEY_MESSAGE, message);

        return mDb.insert(DATABASE_TABLE_LOG, null, initialValues);
    }

    public void deleteLogsBefore(long lTime) {
        // Removes rows strictly older than lTime, in epoch milliseconds; a row stamped exactly
        // lTime is kept.
        mDb.execSQL("delete from " + DATABASE_TABLE_LOG + " where " + KEY_DATE + " < " + lTime + " ;");
    }

    public class LogsHelper extends SQLiteOpenHelper {

        public LogsHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases created at version 1 lack the version column. New ones get it from
            // CREATE_LOG_TABLE, so only the old ones are altered.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE_LOG + " ADD COLUMN " + KEY_VERSION + " VARCHAR;");
            }
        }
    }
}
