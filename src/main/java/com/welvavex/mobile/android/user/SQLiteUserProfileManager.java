/*
 * Stores a local user profile, workout programs and their ordered triggers in three SQLite tables.
 * The user row is found by its server id, read from ConfigurationManager.userId; programs point to
 * the user's local _id, and triggers point to a program _id. The constructor opens the database
 * once, and every method uses that handle until close(). Insert statements are compiled on first
 * use and reused after clearing their bindings. Creating a user row also seeds four predefined
 * programs, and each program save writes the program and its triggers inside one transaction.
 */
package com.welvavex.mobile.android.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;

import java.util.Vector;

public class SQLiteUserProfileManager extends UserProfileManager
{

    /**
     * Passed to the open helper; raising it makes the helper run onUpgrade on existing databases.
     */
    public static final int     USER_DB_VERSION                         = 5;
    public static final String  USER_PROFILE_DB                         = "USER_PROFILE_DB4";
    public static final String  USER_PROFILE_DB_USER_PROFILE_TABLE      = "USER_PROFILE_DB4_USER_PROFILE_TABLE";
    public static final String  USER_PROFILE_DB_PROGRAM_TABLE           = "USER_PROFILE_DB_PROGRAM_TABLE";
    public static final String  USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE   = "USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE";

    public static final String  SYNCHRONIZED_DATE       = "synced_date";
    public static final String  USERNAME                = "username";
    public static final String  PROGRAM_ID              = "program_id";
    public static final String  PROGRAM_NAME            = "name";
    public static final String  TRIGGER_VALUE           = "trigger_value";
    public static final String  TRIGGER_TYPE            = "trigger_type";
    public static final String  TRIGGER_ORDER           = "trigger_order";
    public static final String  USER_ID                 = "user_id";
    /**
     * INTEGER PRIMARY KEY in every table, so SQLite assigns it when an insert binds null.
     */
    public static final String  ID                      = "_id";
    /**
     * External user id from ConfigurationManager.userId; distinct from the local _id that programs
     * reference.
     */
    public static final String  SERVER_ID               = "server_id";

    
    private SQLiteDatabase db;
    /**
     * Compiled on first use and kept for reuse; each use rebinds all parameters.
     */
    private SQLiteStatement insertUserRecord, insertProgram, insertTrigger;

    public SQLiteUserProfileManager(Context context)
    {
        openDataBase(context);
    }

    @Override
    public void saveUserInfo(String userName, int syncedDate)
    {
        // The row is found by the configured server id, not by userName. An existing row only gets
        // its synced date updated.
        if(!exists(ConfigurationManager.userId.get()))
        {
            insertUserInfo(userName, syncedDate);
        }
        else
        {
            updateUserInfo(userName, syncedDate);
        }
        
    }

    public void  ensureUser(String userName)
    {
        if(!exists(ConfigurationManager.userId.get()))
        {
            // -1 as the synced date is also what getSyncedDate returns when no row matches.
            insertUserInfo(userName, -1);
        }
    }

    @Override
    public int getSyncedDate(long serverID)
    {
        // Returns the first matching row's date, or -1 when there is none.
        String sql =   "SELECT " + SYNCHRONIZED_DATE + " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
                " WHERE " + SERVER_ID + " = '" + serverID + "'";

        Cursor cursor = db.rawQuery(sql, null);


        int syncedDate = -1;

        // if query found something to return
        if (cursor.moveToFirst())
        {
            syncedDate = cursor.getInt(0);
        }

        cursor.close();

        return syncedDate;
    }

    @Override
    public boolean exists(long  serverId)
    {
        // EXISTS always yields one row holding 1 or 0.
        String sql =   "SELECT EXISTS (SELECT * FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
                " WHERE " + SERVER_ID + " = '" + serverId + "')";

        Cursor cursor = db.rawQuery(sql, null);

        // if query found something to return
        boolean tableContainsUserInfo = false;
        if (cursor.moveToFirst())
        {
            tableContainsUserInfo = cursor.getInt(0) == 1 ? true : false;
        }
        cursor.close();

        return tableContainsUserInfo;
    }

    
    public long getIdForUser(long serverId)
    {
        String sql =   "SELECT " + ID + " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE +
                " WHERE " + SERVER_ID + " = " + serverId;

        Cursor cursor = db.rawQuery(sql, null);

        long id = -1;
        if (cursor.moveToFirst())
        {
            // getInt reads the id as an int before it is widened to long; -1 is returned when no
            // row matches.
            id = cursor.getInt(0);
        }

        cursor.close();

        return id;
    }

    private final void insertUserInfo(String userName, int syncedDate)
    {
        if(insertUserRecord == null)
        {
            insertUserRecord = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_USER_PROFILE_TABLE + 
                    " (" + ID + "," +
                            USERNAME + "," +
                            SYNCHRONIZED_DATE + "," +
                            SERVER_ID + ") " +
                        "VALUES (?, ?, ?, ?);"
                    );
        }

        // Binding null to the _id column lets SQLite choose the new rowid, which executeInsert
        // returns.
        insertUserRecord.bindNull(1);
        insertUserRecord.bindString(2, userName);
        insertUserRecord.bindLong(3, syncedDate);
        insertUserRecord.bindLong(4, ConfigurationManager.userId.get());

        long id = insertUserRecord.executeInsert();

        // Clears the bindings so values from this insert cannot carry over into the next reuse of
        // the statement.
        insertUserRecord.clearBindings();

        // Every new user row gets the predefined programs under its new local id.
        ensureDefaultPrograms(id);
    }
    
    private final void updateUserInfo(String userName, int syncedDate)
    {
        ContentValues values = new ContentValues();

        values.put(SYNCHRONIZED_DATE, syncedDate);
        // Matches on the configured server id; affectedNum is 0 when no such row exists.
        int affectedNum = db.update(USER_PROFILE_DB_USER_PROFILE_TABLE, values, SERVER_ID + " = " + ConfigurationManager.userId.get(), null);

        Debug.debugWrite("SQLUPM:: affectedNum= " + affectedNum);
    }
    
    public void saveProgramInfo(ProgramWorkout program, long userId)
    {
        // -1 is the "no user" value from getIdForUser, so nothing is saved.
        if(userId == -1)
            return;
        
        // A program id of -1 means the program is not stored yet; the insert writes the new id
        // back into it.
        if(program.getId() == -1)
        {
            insertProgramInfo(program, userId);
        }
        else
        {
            updateProgramInfo(program);
        }
    }
    
    public void deleteProgramInfo(long programId)
    {
        // Its triggers go too through ON DELETE CASCADE, which works because the helper turns on
        // foreign keys for writable connections.
        db.delete(USER_PROFILE_DB_PROGRAM_TABLE, ID + " = " + programId, null);
        
    }
    
    private final void insertProgramInfo(ProgramWorkout program, long userId)
    {
        // If anything throws before setTransactionSuccessful, endTransaction rolls back the
        // program row and any triggers already inserted.
        db.beginTransaction();
        
        try
        {
                if(insertProgram == null)
                {   
                    insertProgram = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_PROGRAM_TABLE + 
                            " (" + ID + "," +
                                    PROGRAM_NAME + "," +
                                    USER_ID + ") " +
                                "VALUES (?, ?, ?);"
                            );
                }
                
                insertProgram.bindNull(1);
                insertProgram.bindString(2, program.getName());
                insertProgram.bindLong(3, userId);
                
                long id = insertProgram.executeInsert();
                
                // Writes the new rowid back, narrowed to int, so a later save takes the update
                // path.
                program.setId((int)id);
                
                insertProgram.clearBindings();
                Vector<ProgramTrigger> triggers = program.getTriggers();
                
                for(int i = 0; i < triggers.size(); i++)
                {
                    // The list index becomes trigger_order, which getProgram sorts by to rebuild
                    // the same order.
                    insertTrigger(triggers.elementAt(i), i, id);
                }
                
            
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        
    }
    
    private final void updateProgramInfo(ProgramWorkout program)
    {
        db.beginTransaction();

        try
        {
            ContentValues programName = new ContentValues();
            
            programName.put(PROGRAM_NAME, program.getName());
            
            // Only the name is changed; the program keeps its user_id.
            int affectedNum = db.update(USER_PROFILE_DB_PROGRAM_TABLE, programName, ID + " = " + program.getId(), null);

            Debug.debugWrite("SQLUPM:: affectedNum= " + affectedNum);
            
            Vector<ProgramTrigger> triggers = program.getTriggers();
            // Stored rows no longer in the list are removed before the rest are rewritten.
            StringBuilder keptIds = new StringBuilder();
            for(int i = 0; i < triggers.size(); i++)
            {
                if(triggers.elementAt(i).getId() != -1)
                {
                    keptIds.append(keptIds.length() == 0 ? "" : ",").append(triggers.elementAt(i).getId());
                }
            }
            // Example: stored trigger ids 3, 4 and 5, and a list holding 3, 5 and one new trigger
            // give keptIds "3,5", so only row 4 is deleted. A list with no stored ids deletes
            // every trigger of the program.
            String staleTriggers = PROGRAM_ID + " = " + program.getId();
            if(keptIds.length() > 0)
            {
                staleTriggers += " AND " + ID + " NOT IN (" + keptIds + ")";
            }
            db.delete(USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE, staleTriggers, null);
            for(int i = 0; i < triggers.size(); i++)
            {
                ProgramTrigger trigger = triggers.elementAt(i);
                // Stored triggers are rewritten in place with their current list position as the
                // new order.
                if(trigger.getId() != -1)
                {
                    ContentValues triggerValues = new ContentValues();
                    
                    triggerValues.put(TRIGGER_ORDER, i);
                    triggerValues.put(TRIGGER_TYPE, trigger.getTriggerType());
                    triggerValues.put(TRIGGER_VALUE, trigger.getTriggerValue());
                    
                    db.update(USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE, triggerValues, ID + " = " + trigger.getId(), null);
                }
                else
                {
                    // New triggers get an id from insertTrigger inside the same transaction.
                    insertTrigger(trigger, i, program.getId());
                }
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public final void ensureDefaultPrograms(long userId)
    {            
        // Defaults are added only when the user has no program at all, so repeated calls do not
        // duplicate them.
        String sql =   "SELECT EXISTS (SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE +
                " WHERE " + USER_ID + " = " + userId + ")";

        Cursor cursor = db.rawQuery(sql, null);

        // if query found something to return
        boolean tableContainsPrograms = false;
        if (cursor.moveToFirst())
        {
            tableContainsPrograms = cursor.getInt(0) == 1 ? true : false;
        }
        cursor.close();
        
        if(!tableContainsPrograms)
        {
            // Each insertProgramInfo call runs its own transaction, so the ids rise in this order:
            // mile, km, 51, 81.
            insertProgramInfo(new ProgramWorkout(ProgramWorkout.getProgramName(ProgramWorkout.PROGRAM_MILE_SPLIT), ProgramWorkout.getPredefinedTriggers(ProgramWorkout.PROGRAM_MILE_SPLIT)), userId);
            insertProgramInfo(new ProgramWorkout(ProgramWorkout.getProgramName(ProgramWorkout.PROGRAM_KM_SPLIT), ProgramWorkout.getPredefinedTriggers(ProgramWorkout.PROGRAM_KM_SPLIT)), userId);
            insertProgramInfo(new ProgramWorkout(ProgramWorkout.getProgramName(ProgramWorkout.PROGRAM_51_SPLIT), ProgramWorkout.getPredefinedTriggers(ProgramWorkout.PROGRAM_51_SPLIT)), userId);
            insertProgramInfo(new ProgramWorkout(ProgramWorkout.getProgramName(ProgramWorkout.PROGRAM_81_SPLIT), ProgramWorkout.getPredefinedTriggers(ProgramWorkout.PROGRAM_81_SPLIT)), userId);
        }
    }

    private final void insertTrigger(ProgramTrigger trigger, int order, long parentId)
    {
        if(insertTrigger == null)
        {
            insertTrigger = db.compileStatement("INSERT INTO " + USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + 
                    " (" + ID + "," +
                            TRIGGER_ORDER + "," +
                            TRIGGER_TYPE + "," +
                            TRIGGER_VALUE + "," +
                            PROGRAM_ID + ") " +
                        "VALUES (?, ?, ?, ?, ?);"
                    );
        }
        
        insertTrigger.bindNull(1);
        insertTrigger.bindLong(2, order);
        insertTrigger.bindLong(3, trigger.getTriggerType());
        insertTrigger.bindLong(4, trigger.getTriggerValue());
        insertTrigger.bindLong(5, parentId);
        
        long id = insertTrigger.executeInsert();
        
        // Gives the caller's trigger its new row id, narrowed to int.
        trigger.setId((int)id);
        insertTrigger.clearBindings();
    }
    
    /**
     * Returns the open cursor with every program column; the caller must close it.
     */
    public Cursor getProgramList(long userID)
    {
        String sql =   "SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE +
                " WHERE " + USER_ID + " = " + userID;

        return db.rawQuery(sql, null);
    }
    
    public ProgramWorkout getProgram(long programId)
    {
        String sql =   "SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE +
                " WHERE " + ID + " = " + programId;

        Cursor cursor = db.rawQuery(sql, null);

        ProgramWorkout program = null;
        if(cursor.moveToFirst())
        {
            // Column 0 of the program row is _id; the triggers come back sorted by their stored
            // order.
            String triggerSQL =   "SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE +
                    " WHERE " + PROGRAM_ID + " = " + cursor.getInt(0) + " ORDER BY " + TRIGGER_ORDER + " ASC";
            
            Cursor triggerCursor = db.rawQuery(triggerSQL, null);
            Vector<ProgramTrigger> triggers = new Vector<ProgramTrigger>(triggerCursor.getCount());
            
            while(triggerCursor.moveToNext())
            {
                // By the table layout, columns 2 and 3 are trigger_type and trigger_value, and
                // column 0 is the trigger's _id.
                ProgramTrigger trigger = new ProgramTrigger(triggerCursor.getInt(2), triggerCursor.getInt(3));
                trigger.setId(triggerCursor.getInt(0));
                triggers.add(trigger);
            }
            
            triggerCursor.close();
            
            // Column 1 of the program table is the name.
            program = new ProgramWorkout(cursor.getString(1), triggers);
            program.setId(cursor.getInt(0));
        }
        
        cursor.close();
        
        // Null when no program has this id.
        return program;
    }
    
    private final void openDataBase(Context context)
    {
        UserProfileSQLiteOpenHelper dbHelper = new UserProfileSQLiteOpenHelper(context, USER_PROFILE_DB, null, USER_DB_VERSION);
        // Opening for writing runs the helper's onCreate or onUpgrade as needed, and then its
        // onOpen.
        db = dbHelper.getWritableDatabase();
    }

    public final void close()
    {
        // A second close does nothing; after close the other methods no longer have a database to
        // use.
        if(db != null)
        {
            db.close();
            db = null;
        }
    }

}
