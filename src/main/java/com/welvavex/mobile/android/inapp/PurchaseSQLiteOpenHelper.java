/*
 * Creates and migrates the database behind purchases: a purchase table, a register table holding
 * receipts and signatures, and an activation-key table. onCreate builds all three at their newest
 * layout, and onUpgrade adds what each later version introduced, so a new column has to go into
 * both places.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseSQLiteOpenHelper extends SQLiteOpenHelper {

	public PurchaseSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createPurchaseTable(db);
		createRegisterTable(db);
		createActivationKeyTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step tests oldVersion only, and all qualifying steps run in order. An upgrade from
		// version 3 creates the activation table, then adds premium_flags, welvavex_purchase_id,
		// merchant_id and place_id.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN product_type VARCHAR DEFAULT NULL;");
			db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN product_name VARCHAR DEFAULT NULL;");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE PURCHASE_DB_REGISTER_TABLE ADD COLUMN purchase_id VARCHAR DEFAULT NULL;");
		}
		if (oldVersion < 4) {
		    // Fresh installs already get this table from onCreate, so only files older than
		    // version 4 create it here.
		    createActivationKeyTable(db);
		}
		if (oldVersion < 5) {
		    db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN premium_flags INTEGER;");
		}
		if (oldVersion < 6) {
		    db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN welvavex_purchase_id INTEGER;");
		    db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN merchant_id INTEGER;");
		}
		if (oldVersion < 7) {
		    db.execSQL("ALTER TABLE PURCHASE_DB_PURCHASE_TABLE ADD COLUMN place_id INTEGER;");
		}
	}
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    	db.isReadOnly();
    }

	private final void createPurchaseTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASE_DB_PURCHASE_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ " INTEGER, "
				+ "sku INTEGER, "
				+ "user INTEGER, "
				+ "timestamp INTEGER, "
				+ "expiration INTEGER, "
				+ "psku INTEGER, "
				+ "product_type VARCHAR, "
				+ "product_name VARCHAR, "
				+ "place_id INTEGER, "
				+ "premium_flags INTEGER, "
				+ "welvavex_purchase_id INTEGER, "
				+ "merchant_id INTEGER );");
	}

	private final void createRegisterTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASE_DB_REGISTER_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ " INTEGER, "
				+ "sku INTEGER, "
				+ "user INTEGER, "
				+ "signed_receipt VARCHAR, "
				+ "signature VARCHAR, "
				+ "purchase_id VARCHAR );");
	}

	private final void createActivationKeyTable(SQLiteDatabase db) {
		// The key is the primary key, so each activation key appears at most once.
		db.execSQL("CREATE TABLE PURCHASE_DB_ACTIVATION_TABLE ("
				+ "activation_key VARCHAR PRIMARY KEY, "
				+ "activated INTEGER );");
	}
}
