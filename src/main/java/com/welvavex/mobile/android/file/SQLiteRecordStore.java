/*
 * Emulates a record-store API on one Android SQLite database: each named store is a row in
 * recordStore, each record is a row in rsRecord, and each record's bytes are one or more rows in
 * rsData, each chunk at most MAX_RECORD_SIZE bytes. openDB must run first, because it opens the
 * shared static connection, creates the three tables and creates the cache of opened store objects
 * that the store methods rely on. openRecordStore finds or inserts a store row and caches one
 * SQLiteRecordStore per name. Instance methods then add, read, replace, count and delete records
 * through the shared connection, splitting payloads into chunks on write and joining them in
 * chunk-id order on read. closeDB closes each cached store's cursor and the database, so the next
 * openDB starts again from scratch.
 */
package com.welvavex.mobile.android.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

import java.util.HashMap;
import java.util.Vector;

/**
 * One instance exists per opened store name and holds only the store's name and row id; all record
 * data lives in the shared static database.
 */
public class SQLiteRecordStore implements RecordStore {

    public static final String DB_NAME = "rmsImitatorDb";
    /**
     * Cursor from the most recent enumerateRecords call. closeRecordStore closes it, and each new
     * enumeration replaces it.
     */
    private Cursor cursor = null;
    /**
     * Process-wide connection, set by openDB and cleared by closeDB; all record and store queries
     * go through it.
     */
    private static SQLiteDatabase dbInstance = null;

    private static Context context;
    /**
     * Used only as the initial capacity of the opened-store cache, not as a limit on how many
     * stores may exist.
     */
    private static final int MAX_RECORD_STORES = 300;

    /**
     * Maps store name to instance and is filled by createRecordStoreInstance, so reopening a name
     * returns the same object. closeRecordStore leaves entries in place; only deleteRecordStore
     * removes one.
     */
    private static HashMap<String, SQLiteRecordStore> openedRecordStores;
    private String rsName;
    /**
     * Primary key of this store's row in recordStore; records of this store carry it in rs_id_fk.
     */
    private Integer rsID;

    // RecordStore TABLE
    private static final String RECORD_STORE_TABLE = "recordStore";
    // RS_ID PRIMARY KEY AUTOINCREMENT
    private static final String RS_ID = "_id";
    private static final String RS_NAME = "rsname";
    private static final String RS_ID_DEF = " integer primary key autoincrement";
    private static final String NAME_DEF = " String not null";

    // Record TABLE
    private static final String RECORD_TABLE = "rsRecord";
    public static final String RECORD_ID = "_id";
    private static final String RECORD_ID_FK = "record_id_fk";
    public static final String RS_ID_FK = "rs_id_fk";
    private static final String RECORD_ID_DEF = " integer primary key autoincrement";

    // Record DATA TABLE
    private static final String RSDATA_TABLE = "rsData";
    private static final String RSDATA_ID = "_id";
    private static final String DATA = "data";
    private static final String SIZE = "size";

    /**
     * One row per store: an autoincrement id plus the name used for lookups.
     */
    private static final String RECORD_STORE_TABLE_CREATE = "create table IF NOT EXISTS " + RECORD_STORE_TABLE
            + " (" + RS_ID + RS_ID_DEF + ", " + RS_NAME + NAME_DEF + ");";

    /**
     * One row per record, linked to its store. Its _id is the record id that addRecord returns and
     * that every record method takes.
     */
    private static final String RECORD_TABLE_CREATE = "create table IF NOT EXISTS " + RECORD_TABLE + " (" + RECORD_ID
            + RECORD_ID_DEF + ", " + "rs_id_fk" + " integer not null REFERENCES " + RECORD_STORE_TABLE + " (" + RS_ID
            + ") );";

    /**
     * Holds payloads as chunks. A record larger than MAX_RECORD_SIZE has several rows sharing
     * record_id_fk. The size column keeps each chunk's byte count, so getSize can sum sizes
     * without reading the blobs.
     */
    private static final String RSDATA_TABLE_CREATE = "create table IF NOT EXISTS " + RSDATA_TABLE + " (" + RSDATA_ID
            + RS_ID_DEF + ", " + RECORD_ID_FK + " integer not null REFERENCES " + RECORD_TABLE + " (" + RECORD_ID
            + ") , " + DATA + " blob not null, " + SIZE + " integer not null);";

    /**
     * Largest chunk that saveData writes. For example, 1,200,000 bytes become chunks of 548000,
     * 548000 and 104000 bytes.
     */
    public static final int MAX_RECORD_SIZE = 548000;

    /**
     * Instances are built only through createRecordStoreInstance, which also registers them in the
     * cache.
     */
    private SQLiteRecordStore(String name, int id) {
        rsName = name;
        rsID = id;
    }

    /**
     * Opens the database only on the first call, or on the first call after closeDB. The IF NOT
     * EXISTS clauses let the create statements run against an existing file without touching its
     * data. Errors are printed and swallowed, so RecordStoreException is thrown only when the
     * connection itself could not be opened.
     */
    public static SQLiteDatabase openDB(Context ctx) throws RecordStoreException {
        if (dbInstance == null) {
            context = ctx;
            try {
                dbInstance = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
                // The cache is created together with the connection, so a later openDB after
                // closeDB starts with an empty cache.
                openedRecordStores = new HashMap<String, SQLiteRecordStore>(MAX_RECORD_STORES);
                SQLiteStatement cs;
                // recordStore is created before the tables whose columns reference it.
                cs = dbInstance.compileStatement(RECORD_STORE_TABLE_CREATE);
                cs.execute();
                cs.close();
                cs = dbInstance.compileStatement(RECORD_TABLE_CREATE);
                cs.execute();
                cs.close();
                cs = dbInstance.compileStatement(RSDATA_TABLE_CREATE);
                cs.execute();
                cs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dbInstance == null) {
            throw new RecordStoreException(new Exception());
        }
        return dbInstance;
    }

    /**
     * Closes each cached store's cursor first, then the connection. A failure while closing stores
     * is logged and does not stop the database from closing.
     */
    public static void closeDB() {
        if (openedRecordStores != null) {
            try {
                for (SQLiteRecordStore rs : openedRecordStores.values()) {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                }
            } catch (Exception e) {
                TLog.log("closeDB Exception " + e.toString());
            }
        }
        if (dbInstance != null) {
            dbInstance.close();
            // Resetting the field to null makes the next openDB reopen the database and recreate
            // the cache.
            dbInstance = null;
        }
    }

    /*
     * Returns array with : 0: number of RecordStores, 1: number of Records, 2:
     * sum of record size
     */
    public static int[] getStats() {
        // Each listed store is opened without creation, counted and closed. A store that throws is
        // skipped, but it still counts in index 0. For example, two stores holding 3 and 2 records
        // of 10 bytes each give {2, 5, 50}. The opened stores remain in the cache.
        int rsStats[] = new int[3];
        String[] names = listRecordStores();
        if (names != null) {
            rsStats[0] = names.length;
            for (int i = 0; i < rsStats[0]; i++) {
                RecordStore rs;
                try {
                    rs = openRecordStore(names[i], false);
                    rsStats[1] += rs.getNumRecords();
                    rsStats[2] += rs.getSize();
                    rs.closeRecordStore();
                } catch (Exception e) {

                }
            }
        }
        return rsStats;
    }

    /**
     * Deletes every record of the named store and then its recordStore row, all in one
     * transaction. A name missing from the cache is looked up without creation, so an unknown name
     * raises RecordStoreNotFoundException.
     */
    public static void deleteRecordStore(String recordStoreName) throws RecordStoreNotFoundException,
            RecordStoreException {
        SQLiteRecordEnumeration en = null;
        SQLiteRecordStore rs = openedRecordStores.get(recordStoreName);
        if (rs == null) {
            try {
                rs = (SQLiteRecordStore) openRecordStore(recordStoreName, false);
            } catch (RecordStoreNotFoundException e) {
                throw new RecordStoreNotFoundException(new Exception());
            }
        }

        if (rs != null) {
            try {
                en = (SQLiteRecordEnumeration) rs.enumerateRecords(false);
                // Ids are gathered first and deleted afterwards, so the deletes do not run while
                // the enumeration cursor is still being read.
                Vector<Object> v = new Vector<Object>(rs.getNumRecords());
                while (en.hasNextElement()) {
                    v.add(Integer.valueOf(en.nextRecordId()));
                }
                int count = v.size();
                // deleteRecord opens a nested transaction. On Android, when an inner transaction
                // ends without being marked successful, the outer one rolls back as a whole. So
                // the store row is removed only together with all of its records.
                dbInstance.beginTransaction();
                for (int i = 0; i < count; i++) {
                    try {
                        rs.deleteRecord((Integer) v.get(i));
                    } catch (InvalidRecordIDException e) {
                        TLog.log("Can't delete RS, invalid id for deleting record id " + v.get(i));
                        throw new InvalidRecordIDException(new Exception());
                    }
                }
                dbInstance.execSQL("DELETE FROM " + RECORD_STORE_TABLE + " WHERE " + RS_ID + " = " + rs.rsID);
                dbInstance.setTransactionSuccessful();

            } catch (Exception e) {
                // Failures are only logged and nothing reaches the caller; the finally block still
                // rolls back, closes the store and drops it from the cache.
                TLog.log("deleteRS ex: " + e.toString());

            } finally {
                dbInstance.endTransaction();
                if (en != null) {
                    en.destroy();
                }
                rs.closeRecordStore();
                // With the cache entry gone, a later openRecordStore for this name queries the
                // database again.
                openedRecordStores.remove(recordStoreName);
            }
        }
    }

    /**
     * Returns store names sorted by name. Returns null when the database is not open or when no
     * store exists.
     */
    public static String[] listRecordStores() {
        Cursor cursor = null;
        String[] names = null;
        try {

            if (dbInstance != null) {
                cursor = dbInstance.rawQuery("SELECT _id, rsname FROM recordStore ORDER BY rsname", null);
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                names = new String[count];
                // count is reused here as the write index into names.
                count = 0;
                while (cursor.moveToNext()) {
                    names[count++] = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            // the names read so far are returned
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return names;
    }

    /**
     * For debugging only
     */
    public static void dumpRMS() {
        // Logs each store and walks its records twice: once by id through getRecord, and once
        // through the enumeration's nextRecord. Payloads shorter than 1000 bytes are also logged
        // as text.
        Cursor cursor = null;
        try {
            cursor = dbInstance.rawQuery("SELECT " + RS_ID + ", " + RS_NAME + " FROM " + RECORD_STORE_TABLE + " ORDER BY " + RS_NAME, null);
            TLog.log("recordStore has " + Integer.toString(cursor.getCount()) + " records. col count: " + Integer.toString(cursor.getColumnCount()));
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                TLog.log("id " + Integer.toString(cursor.getInt(0)) + " rsname: " + name);
                // Opening each store here adds it to the cache, so the cache size logged at the
                // end includes every store walked.
                RecordStore rs = openRecordStore(name, false);
                if (rs != null) {
                    RecordEnumeration en = null;
                    try {
                        en = rs.enumerateRecords(false);
                        TLog.log(name + " numRecords: " + Integer.toString(rs.getNumRecords()));
                        int cnt = 1;
                        while (en.hasNextElement()) {
                            int id = en.nextRecordId();
                            byte[] data = rs.getRecord(id);
                            TLog.log(name + " cnt: " + Integer.toString(cnt++) + " size in bytes: " + Integer.toString(data.length));
                            if (data.length < 1000) {
                                TLog.log("ID: " + Integer.toString(id) + " " + new String(data, 0, data.length - 1));
                            }
                        }
                    } catch (Exception e) {
                        TLog.log("enumerateRecords exception: " + e.toString());
                    } finally {
                        if (en != null)
                            en.destroy();
                    }
                    en = null;
                    try {
                        en = rs.enumerateRecords(false);
                        TLog.log(name + " numRecords: " + Integer.toString(rs.getNumRecords()));
                        int item = 1;
                        while (en.hasNextElement()) {
                            byte[] data = en.nextRecord();
                            TLog.log(name + " item #: " + Integer.toString(item++) + " size in bytes: " + Integer.toString(data.length));
                            if (data.length < 1000) {
                                TLog.log(new String(data, 0, data.length - 1));
                            }
                        }
                    } catch (Exception e) {
                        TLog.log("enumerateRecords exception: " + e.toString());
                    } finally {
                        if (en != null)
                            en.destroy();
                    }
                }
            }
            TLog.log("size of openedRecordStores: " + openedRecordStores.size());
        } catch (Exception e) {
            TLog.log("dumpRMS: " + e.toString());

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * A cached instance is returned at once. Otherwise the name is looked up with a bound
     * parameter, and a missing store is inserted only when createIfNecessary is true; if it is
     * false, RecordStoreNotFoundException is thrown.
     */
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
            throws RecordStoreNotFoundException, RecordStoreException {

        RecordStore rs = openedRecordStores.get(recordStoreName);
        if (rs != null) {
            return rs;
        }
        Cursor cursor = null;
        long id;
        try {
            String[] columns = new String[] { "_id" };
            // rsname has no unique constraint; when several rows share a name, the first row the
            // query returns supplies the id.
            cursor = dbInstance.query("recordStore", columns, "rsname = ?", new String[] { recordStoreName }, null, null, null);
            if (cursor.moveToFirst()) {
                // Record Store already exist, creating a new instance of RS and
                // returning it
                id = cursor.getInt(0);
                return createRecordStoreInstance(recordStoreName, (int) id);
            } else {
                // Record Store doesn't exist
                if (!createIfNecessary) {
                    throw new RecordStoreNotFoundException(new Exception());
                }
            }
            // Reached only for a missing store with createIfNecessary true. The new row's
            // autoincrement _id becomes the store id.
            ContentValues values = new ContentValues();
            values.put(RS_NAME, recordStoreName);
            try {
                // insertOrThrow raises SQLException on failure, which is wrapped as
                // RecordStoreException. The -1 check below covers a failed insert that returns
                // instead of throwing.
                id = dbInstance.insertOrThrow(RECORD_STORE_TABLE, "", values);
            } catch (SQLException e) {
                TLog.log("error createRS " + recordStoreName);
                throw new RecordStoreException(e);
            }
            if ((int) id == -1) {
                TLog.log("ERROR openRecordStore can't insert row rsname: " + recordStoreName);
                throw new RecordStoreException(new Exception());
            }

            return createRecordStoreInstance(recordStoreName, (int) id);

        } catch (RecordStoreNotFoundException e) {
            throw new RecordStoreNotFoundException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Builds the instance and puts it in the cache under its name, replacing any earlier entry for
     * that name.
     */
    private static RecordStore createRecordStoreInstance(final String name, final int id) {
        RecordStore rs = null;
        try {
            rs = new SQLiteRecordStore(name, id);
            openedRecordStores.put(name, (SQLiteRecordStore) rs);
            return rs;
        } catch (Exception e) {
            TLog.log("createRecordStoreInstance ex " + e.toString() + " for RS: " + name);
        }
        return null;
    }

    public String getName() throws RecordStoreNotOpenException {
        String name = null;
        try {
            name = rsName;
        } catch (Exception e) {
            throw new RecordStoreNotOpenException(e);
        }
        return name;
    }

    /**
     * Inserts a record row for this store and writes the payload chunks in the same transaction.
     * If a chunk insert fails, the thrown exception ends the transaction unmarked, so the record
     * row rolls back too. Returns the new record id.
     */
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreFullException {
        int rowId = -1;
        try {
            ContentValues values = new ContentValues(2);
            // A null _id lets the autoincrement column assign the next record id.
            values.putNull(RECORD_ID);
            values.put(RS_ID_FK, rsID);
            dbInstance.beginTransaction();
            try {
                rowId = (int) dbInstance.insertOrThrow(RECORD_TABLE, "", values);
                if (!saveData(rowId, data, offset, numBytes)) {
                    throw new RecordStoreFullException(new Exception());
                }
                dbInstance.setTransactionSuccessful();
            } catch (SQLException e) {
                throw new RecordStoreFullException(e);
            } finally {
                dbInstance.endTransaction();
            }
        } catch (SQLException e) {
            throw new RecordStoreFullException(e);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (Exception e) {

        }
        return rowId;
    }

    /**
     * Copies numBytes bytes starting at offset into a new array for the data column; for example,
     * offset 2 and numBytes 3 copy bytes 2, 3 and 4. System.arraycopy throws
     * IndexOutOfBoundsException when the range leaves newData, and setRecord turns that into
     * RecordStoreException.
     */
    private void putPartialData(int offset, int numBytes, byte[] newData, ContentValues values) {
        byte[] small = new byte[numBytes];
        System.arraycopy(newData, offset, small, 0, numBytes);
        values.put(DATA, small);
    }

    /**
     * Closes only the cursor left by the latest enumerateRecords. The instance stays cached and
     * usable, since the other methods query the shared database directly.
     */
    public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (NullPointerException nullPointerException) {
        }
    }

    public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {

        return 0;
    }

    public int getSizeAvailable() throws RecordStoreNotOpenException {

        return 0;
    }

    /**
     * Deletes the chunks first and then the record row, inside one transaction. Finding no chunks
     * means an unknown id, so InvalidRecordIDException is thrown and the transaction rolls back.
     * The transaction commits only if the record row itself was removed.
     */
    public void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException {
        int deleted = 0;
        dbInstance.beginTransaction();
        try {
            deleted = deleteDataRecords(recordId);
            if (deleted > 0) {
                deleted = dbInstance.delete(RECORD_TABLE, RECORD_ID + "=?", new String[] { Integer.toString(recordId) });
                if (deleted != 0) {
                    dbInstance.setTransactionSuccessful();
                }
            } else {
                throw new InvalidRecordIDException(new Exception());
            }
        } finally {
            dbInstance.endTransaction();
        }
    }

    /**
     * Selects this store's record ids in ascending order and hands the cursor to
     * SQLiteRecordEnumeration. The cursor is also kept in the field, so closeRecordStore closes
     * the one from the latest call.
     */
    public RecordEnumeration enumerateRecords(boolean keepUpdated) throws RecordStoreNotOpenException {
        cursor = dbInstance.rawQuery("SELECT " + RECORD_ID + " FROM " + RECORD_TABLE + " WHERE " + RS_ID_FK + " = ? " + " ORDER BY  " + RECORD_ID, new String[] { Integer.toString(rsID.intValue()) });
        return new SQLiteRecordEnumeration(cursor, this);
    }

    /**
     * Counts this store's record rows, not their chunks.
     */
    public int getNumRecords() throws RecordStoreNotOpenException {
        SQLiteStatement cs;
        cs = dbInstance.compileStatement("select count(*) from " + RECORD_TABLE + " WHERE " + RS_ID_FK + " = " + rsID);
        int result = (int) cs.simpleQueryForLong();
        cs.close();
        return result;
    }

    /**
     * Counts the chunks of one record. getRecord and setRecord use this count to choose between
     * the single-row path and the multi-chunk path; 0 means no such record.
     */
    public int getNumDataRecords(int id) throws RecordStoreNotOpenException {
        SQLiteStatement cs;
        cs = dbInstance.compileStatement("select count(*) from " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = " + id);
        int result = (int) cs.simpleQueryForLong();
        cs.close();
        return result;
    }

    public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException {
        byte[] data;
        int numRecords = getNumDataRecords(recordId);
        if (numRecords == 0) {
            throw new InvalidRecordIDException(new Exception());
        } else if (numRecords == 1) {
            Cursor cursor = null;
            try {
                // With a single chunk, its blob is returned as stored, with no reassembly.
                cursor = dbInstance.rawQuery("SELECT " + DATA + " FROM " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = ? ORDER BY  "+RSDATA_TABLE + "." +RSDATA_ID, new String[] { Integer.toString(recordId) });
                if (cursor.getCount() > 0 && cursor.moveToNext()) {
                    return cursor.getBlob(0);
                } else {
                    throw new InvalidRecordIDException(new Exception());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            try {
                int[] ids = new int[numRecords];
                getDataRecordIds(recordId,ids);
                // The buffer is sized for full chunks (three chunks give 1,644,000 bytes) and is
                // then trimmed to the bytes actually copied. Chunk ids come in ascending order, so
                // the chunks are joined in the order they were written.
                byte[] big = new byte[MAX_RECORD_SIZE * numRecords];
                int size = 0;
                for (int i = 0; i < numRecords; i++) {
                    byte[] getData = getPartialData(ids[i]);
                    System.arraycopy(getData, 0, big, size, getData.length);
                    size += getData.length;
                }
                data = new byte[size];
                System.arraycopy(big, 0, data, 0, size);
                return data;
            } catch (Exception e) {
                // A failure while joining chunks is logged, and the method returns null instead of
                // throwing.
                TLog.log("getRecord exception: " + e.toString());
            }
        }
        return null;

    }

    /**
     * Writes the slice as one chunk when it fits; otherwise it writes consecutive MAX_RECORD_SIZE
     * chunks with a shorter last one. For example, 600000 bytes at offset 10 give a chunk of
     * 548000 bytes, then 52000 bytes from offset 548010. Returns false at the first failed insert;
     * earlier chunks are left for the caller's transaction to roll back.
     */
    private boolean saveData(int recordId, byte[] newData, int offset, int numBytes) {
        int total = numBytes;
        if (total <= MAX_RECORD_SIZE) {
            return saveDataRecord(recordId, newData, offset, numBytes);

        } else {
            int off = offset;
            while (total > 0) {
                int length = Math.min(MAX_RECORD_SIZE, total);
                if (saveDataRecord(recordId, newData, off, length)) {
                    total -= length;
                    off += length;
                } else {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Inserts one chunk row. A slice that covers the whole array is stored directly; any other
     * slice is copied first. insert returns -1 rather than throwing on failure, which becomes
     * false here.
     */
    private boolean saveDataRecord(int recordId, byte[] newData, int offset, int numBytes) {
        int rowId = -1;
        ContentValues values = new ContentValues(4);
        values.putNull(RSDATA_ID);
        values.put(RECORD_ID_FK, Integer.valueOf(recordId));
        if (offset == 0 && numBytes == newData.length) {
            values.put(DATA, newData);
            values.put(SIZE, newData.length);
        } else {
            byte[] small = new byte[numBytes];
            System.arraycopy(newData, offset, small, 0, numBytes);
            values.put(DATA, small);
            values.put(SIZE, numBytes);
        }
        rowId = (int) dbInstance.insert(RSDATA_TABLE, "", values);
        if (rowId == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sums the stored byte counts of all chunks whose record belongs to this store, joining chunks
     * to records by record id and filtering on rs_id_fk.
     */
    public int getSize() throws RecordStoreNotOpenException {
        SQLiteStatement cs;
        String sql = "select sum(" + SIZE + ") from " + RSDATA_TABLE + " JOIN " + RECORD_TABLE + " ON " + RECORD_TABLE + "." + RECORD_ID + " = " + RSDATA_TABLE + "." + RECORD_ID_FK + " AND " + RECORD_TABLE + "." + RS_ID_FK + " = " + rsID;
        cs = dbInstance.compileStatement(sql);
        try {
            return (int) cs.simpleQueryForLong();
        } finally {
            cs.close();
        }
    }

    public int getTotalSize() throws RecordStoreNotOpenException {
        return 0;
    }

    /**
     * Deletes all chunks of the record and returns the number of rows removed. deleteRecord and
     * setLargeRecord treat 0 as a record with no chunks.
     */
    private int deleteDataRecords(int recordId) {
        return dbInstance.delete(RSDATA_TABLE, RECORD_ID_FK + " =?", new String[] { Integer.toString(recordId) });
    }

    /**
     * With exactly one chunk, that row is updated in place with the new slice. Any other chunk
     * count goes to setLargeRecord, which rewrites all chunks. SQLException becomes
     * RecordStoreFullException, while unexpected exceptions are only logged.
     */
    public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        long rowId = -1;
        try {
            int count = getNumDataRecords(recordId);
            if (count == 1) {
                ContentValues values = new ContentValues(3);
                try {
                    if (offset == 0 && numBytes == newData.length) {
                        values.put(DATA, newData);
                        values.put(SIZE, newData.length);
                    } else {
                        putPartialData(offset, numBytes, newData, values);
                        values.put(SIZE, numBytes);
                    }
                } catch (IndexOutOfBoundsException e) {
                    throw new RecordStoreException(e);
                }
                rowId = dbInstance.update(RSDATA_TABLE, values, RECORD_ID_FK + "=?", new String[] { Integer.toString( recordId ) });
                // update returns the number of rows changed; 0 is reported as an invalid record
                // id.
                if (rowId == 0) {
                    throw new InvalidRecordIDException(new Exception());
                }
            } else {
                setLargeRecord(recordId, newData, offset, numBytes);
            }
        } catch (InvalidRecordIDException e) {
            throw new InvalidRecordIDException(e);
        } catch (SQLException e) {
            throw new RecordStoreFullException(e);
        } catch (RecordStoreException e) {
            throw e;
        } catch (Exception e) {
            TLog.log("setRecord ex " + e.toString());
        }
    }

    /**
     * Replaces all chunks in one transaction by deleting them and then calling saveData. The
     * transaction commits only if some chunk was deleted and every new chunk was saved, so after a
     * failed save the rollback restores the old chunks. A record with no chunks is left unchanged.
     */
    private void setLargeRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
        try {
            dbInstance.beginTransaction();
            int deleteResult = deleteDataRecords(recordId);
            if (deleteResult > 0) {
                try {
                    if (saveData(recordId, newData, offset, numBytes)) {
                        dbInstance.setTransactionSuccessful();
                    }
                } catch (IndexOutOfBoundsException e) {
                    TLog.log(" ex", e.toString());
                    throw new RecordStoreException(e);
                }
            }
        } finally {
            dbInstance.endTransaction();
        }

    }

    /**
     * Fills ids with the record's chunk ids in ascending order. ids must be at least as long as
     * the chunk count; getRecord ensures this by sizing the array from getNumDataRecords.
     */
    public void getDataRecordIds(int recordId, int[] ids) throws RecordStoreException {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = dbInstance.rawQuery("SELECT " + RSDATA_ID + " FROM " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = ? ORDER BY " + RSDATA_ID, 
                    new String[] { Integer.toString(recordId) });

            while (cursor.moveToNext()) {
                ids[count++] = cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Reads one chunk by its own rsData id and returns null when no row has that id.
     */
    public byte[] getPartialData(int id) {
        byte[] getData = null;
        Cursor cursor = null;
        try {
            cursor = dbInstance.rawQuery("SELECT " + DATA + " FROM " + RSDATA_TABLE + " WHERE " + RSDATA_ID + " = ?",            
                    new String[] { Integer.toString(id) });
            if (cursor.moveToNext()) {
                getData = cursor.getBlob(0);

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return getData;
    }

}
