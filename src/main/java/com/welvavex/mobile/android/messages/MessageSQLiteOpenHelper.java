/*
 * Creates and upgrades the SQLite schema for stored messages. onCreate builds the single message
 * table. onUpgrade from any version below 5 drops that table and builds it again, which discards
 * its rows.
 */
package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageSQLiteOpenHelper extends SQLiteOpenHelper{

	public MessageSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createMessageTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades that start at version 5 or later leave the table as it is.
		if (oldVersion < 5){
			//simplest case to deal with a new version of the db.
			db.execSQL("DROP TABLE MESSAGE_DB4_TABLE");
			createMessageTable(db);
		}
	}
	
	private final void createMessageTable(SQLiteDatabase db) {
		// Rows are keyed by the pair of _id and user_id, so one message id can be stored once per
		// user. user_id is -1 when an insert leaves it out.
		db.execSQL("CREATE TABLE MESSAGE_DB4_TABLE ("
				+ "_id INTEGER, " +
						"base_id INTEGER, "+
				"from_name VARCHAR, " + 
				"timestamp"
				+ " INTEGER, " + "read INTEGER, "
				+ "subject VARCHAR, "
				+ "text VARCHAR, "
				+ "user_id INTEGER DEFAULT -1"
				+ ", PRIMARY KEY (_id, user_id)"
				+ ");");
	}
}
