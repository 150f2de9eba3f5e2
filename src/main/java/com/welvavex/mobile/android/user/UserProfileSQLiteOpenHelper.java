/*
 * Creates and upgrades the user-profile schema: a user table, a program table that points to it,
 * and a trigger table that points to programs. Each writable open turns on foreign keys so that
 * deleting a parent row removes its children.
 */
package com.welvavex.mobile.android.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class UserProfileSQLiteOpenHelper extends SQLiteOpenHelper
{
    public UserProfileSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        if (!db.isReadOnly())
        {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A fresh install gets all three tables in their current layout, including server_id.
        createUserTable(db);
        createProgramTables(db);
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Databases older than version 5 gain the program tables and the server_id column.
        // Existing user rows get server_id -1, so exists() will not match them for a real user id.
        if(oldVersion < 5)
        {
            createProgramTables(db);
            db.execSQL("ALTER TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE + " ADD COLUMN " + SQLiteUserProfileManager.SERVER_ID + " INTEGER DEFAULT -1;");
        }
    }
    
    private final void createUserTable(SQLiteDatabase db)
    {
        // _id INTEGER PRIMARY KEY makes it the rowid that executeInsert returns.
        db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE + " (" +       
                SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, " +
                SQLiteUserProfileManager.USERNAME + " VARCHAR, " +
                SQLiteUserProfileManager.SYNCHRONIZED_DATE + " INTEGER, " +
                SQLiteUserProfileManager.SERVER_ID + " INTEGER);"
                );
    }
    
    private final void createProgramTables(SQLiteDatabase db)
    {
        // Deleting a user row deletes that user's programs.
        db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE + " (" +       
                SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, " +
                SQLiteUserProfileManager.PROGRAM_NAME + " VARCHAR, " +
                SQLiteUserProfileManager.USER_ID + " INTEGER, " +
                "FOREIGN KEY(" + SQLiteUserProfileManager.USER_ID + ") REFERENCES " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE + "(" + SQLiteUserProfileManager.ID + ") ON DELETE CASCADE" +
                ");"
                );
        
        // Deleting a program row deletes its triggers, which also happens through the program
        // cascade from a user delete.
        db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " (" +       
                SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, " +
                SQLiteUserProfileManager.TRIGGER_ORDER + " INTEGER, " +
                SQLiteUserProfileManager.TRIGGER_TYPE + " INTEGER, " +
                SQLiteUserProfileManager.TRIGGER_VALUE + " INTEGER, " +
                SQLiteUserProfileManager.PROGRAM_ID + " INTEGER, " +
                "FOREIGN KEY(" + SQLiteUserProfileManager.PROGRAM_ID + ") REFERENCES " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE + "(" + SQLiteUserProfileManager.ID + ") ON DELETE CASCADE" +
                ");"
                );
    }
}
