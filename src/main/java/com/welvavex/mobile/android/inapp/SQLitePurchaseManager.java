/*
 * Keeps a local SQLite record of in-app purchases, of purchase receipts still waiting to be
 * registered with the server, and of SD card activation keys, behind one process-wide instance.
 * instantiate must run once before getInstance, which otherwise reports the issue and returns
 * null. storePurchase writes a purchase row with expiration -1 and a register row holding the
 * receipt and signature. sendPendingPurchasesToWelvavex later sends each register row of the
 * current user to the server, stores the returned expiration and deletes the register row. Many
 * queries reuse a statement compiled on first use and cached in a field, and every cached
 * statement is bound, run and cleared under a lock object so bindings from two threads never mix.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.InAppPurchaseDuplicateSubscriptionException;
import com.welvavex.mobile.exceptions.InAppPurchaseTrialAlreadyUsedException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.DrmInAppPurchase;

import java.util.ArrayList;

/**
 * Singleton manager of the local SQLite database holding purchases, pending registration info and SD card activation keys.
 */
public class SQLitePurchaseManager
{
  /**
   * Callback contract for a registration attempt: one method reports success, the other carries an
   * error text on failure.
   */
  public interface OnRegisterListener
  {
    void registrationSuccessful();
    
    void registrationFailed(String error);
  }
  /**
   * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, typed long so it adds directly to
   * millisecond timestamps such as EXPIRATION values.
   */
  public final static long ONE_DAY = 24 * 60 * 60 * 1000;
  
  /*
   * SQL database stuff (with versioning)
   */ 
  public static final String PURCHASE_DB = "PURCHASE_DB";
  /**
   * Schema version handed to PurchaseSQLiteOpenHelper together with the file name PURCHASE_DB in
   * openDataBase.
   */
  public static final int PURCHASE_DB_VERSION = 7;
  public static final String PURCHASE_DB_PURCHASE_TABLE = "PURCHASE_DB_PURCHASE_TABLE";
  public static final String PURCHASE_DB_REGISTER_TABLE = "PURCHASE_DB_REGISTER_TABLE";
  public static final String PURCHASE_DB_ACTIVATION_TABLE = "PURCHASE_DB_ACTIVATION_TABLE";
  /**
   * Row id column; inserts bind NULL to it and leave the value to the database, and
   * saveRegistrationInfo returns the resulting id to its caller.
   */
  public static final String ID = "_id";
  public static final String USER = "user";
  public static final String TIMESTAMP = "timestamp";
  public static final String EXPIRATION = "expiration";
  /**
   * Column present in both the purchase and register tables; sendPendingPurchasesToWelvavex reads
   * it from a register row and passes it back to updateExpiration for the purchase row.
   */
  public static final String WELVAVEX_SKU = "sku";
  public static final String PRODUCT_TYPE = "product_type";
  public static final String PRODUCT_NAME = "product_name";
  public static final String WELVAVEX_PURCHASE_ID = "welvavex_purchase_id";
  public static final String PLACE_ID = "place_id";
  public static final String PREMIUM_FLAGS = "premium_flags";
  public static final String PARENT_SKU = "psku";
  public static final String SIGNED_RECEIPT = "signed_receipt";
  public static final String SIGNATURE = "signature";
  /**
   * Read from register rows in sendPendingPurchasesToWelvavex, where it decides whether the
   * request is sent as a subscription.
   */
  public static final String GOOGLE_PURCHASE_ID = "purchase_id";
  public static final String NOTIFICATION_ID = "notification_id";
  public static final String MERCHANT_ID = "merchant_id";
  public static final String ACTIVATION_KEY ="activation_key";// activation key of an SD card
  public static final String ACTIVATED ="activated";//information if key is already activated
  
  /**
   * Set once by instantiate and never cleared.
   */
  private static SQLitePurchaseManager instance;
  /**
   * Instantiates the singleton object of this class
   * @param context process context
   */
  public static void instantiate(Context context)
  {
    // A second call keeps the first instance, so the context and database from the first call stay
    // in use; the extra call is only reported.
    if (instance == null)
    {
      instance = new SQLitePurchaseManager(context);
    }
    else
    {
      WelvavexBaseApplication.notifyDeveloperIssue("SqlPM", "Cannot instantiate SQLitePurchaseManager more than once. An instance already exists!", false);
    }
  } 

  /**
   * @return Single instance of SQLitePurchaseManager
   */
  public static SQLitePurchaseManager getInstance()
  {
    // Without a prior instantiate the issue is reported and null is returned, so the caller fails
    // at its first use of the result.
    if (instance == null)
    {
      WelvavexBaseApplication.notifyDeveloperIssue("SqlPM", "SQLitePurchaseManager is not instantiated!", false);
    }
    return instance;
  }

  /**
    * Helper object used to handle transaction with database
   */
  private PurchaseSQLiteOpenHelper openHelper;

  public SQLitePurchaseManager(Context context)
  {
    openDataBase(context);
  }

  private final void openDataBase(Context context)
  {
    openHelper = new PurchaseSQLiteOpenHelper(context, PURCHASE_DB, null,
            PURCHASE_DB_VERSION);
    // Opening the writable database here makes the file open at construction time rather than at
    // the first query; the handle is not kept because every method asks openHelper again.
    SQLiteDatabase database = openHelper.getWritableDatabase();
  }
  
	/**
	 * Stores the purchase in the local purchase table and saves its registration info
	 * 
	 * @return row id of the saved registration info
	 */
  public long storePurchase(long user, Purchase purchase, int skuStringParsed)
  {
    // store time and purchase confirmation in our own local SQL table
    insertPurchase(user, purchase.getPurchaseTime(), -1, skuStringParsed, null, null, -1, 0,
            -1);
    // The purchase row goes in first with expiration -1, place -1, flags 0, parent sku -1 and no
    // type or name. The returned register row id, e.g. 5, is what clearRegistrationInfo(5) later
    // deletes; an ignored insert yields -1, which clearRegistrationInfo skips.
    return saveRegistrationInfo(user, skuStringParsed, purchase.getOriginalJson(),purchase.getSignature());
  }
  /**
   * Negative ids, such as -1 from an insert that OR IGNORE skipped, touch no row.
   */
  public void clearRegistrationInfo(long registerId){
	  if(registerId >= 0){
		  SQLiteDatabase database = openHelper.getWritableDatabase();
		  database.execSQL("DELETE FROM " + SQLitePurchaseManager.PURCHASE_DB_REGISTER_TABLE + " WHERE " + ID + "=" + registerId);
	  }
  }

  /**
   * Must run before sendPendingPurchasesToWelvavex for the new user, because that method selects
   * register rows by exact user id and would pass over rows still marked -1 or NULL.
   */
  public void claimAnonymousPurchase(long user){
    ContentValues cv = new ContentValues();
    cv.put(USER, user);
    SQLiteDatabase database = openHelper.getWritableDatabase();
    // User -1 and NULL both mark purchases made while no user was known. Both tables are
    // reassigned so pending registrations are sent under the new user by
    // sendPendingPurchasesToWelvavex.
    database.update(PURCHASE_DB_PURCHASE_TABLE, cv, USER + " IS NULL OR " + USER + " = ?", new String[]{String.valueOf(-1L)});
    database.update(PURCHASE_DB_REGISTER_TABLE, cv, USER + " IS NULL OR " + USER + " = ?", new String[]{String.valueOf(-1L)});
  }
  
  /**
   * Compiled on the first call and reused; binding, querying and clearing all happen under
   * fetchPurchasedLock.
   */
  private SQLiteStatement fetchPurchased;
  private final Object fetchPurchasedLock = new Object();
  /**
   * Counts purchase rows with this sku owned by driverId only. With fetchAnonymous set, a zero
   * count falls back to anonymousPurchaseExists, which looks at user -1 rows: a sku bought while
   * logged out gives count 0 for driver 42, then true through the fallback.
   */
  public boolean isPurchased(long productId, long driverId, boolean fetchAnonymous){
    synchronized (fetchPurchasedLock)
    {
      if(null == fetchPurchased)
      {
        fetchPurchased = openHelper.getReadableDatabase().compileStatement("SELECT COUNT(" + WELVAVEX_SKU + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + WELVAVEX_SKU + "= ? AND " + USER + "= ? ;");
      }
      fetchPurchased.bindLong(1, productId);
      fetchPurchased.bindLong(2, driverId);
      long val = fetchPurchased.simpleQueryForLong();
      fetchPurchased.clearBindings();
      if(!fetchAnonymous){
        return val > 0;
      }
      else{
        if(val > 0){
          return true;
        }
        else{
          // Takes anonPurchaseExistsLock while still holding fetchPurchasedLock; any code needing
          // both locks must take them in this order.
          return anonymousPurchaseExists(productId);
        }
      }  
    }
  }
  
  /**
   * Guarded by fetchPurchasedLock as well, so this count and the one in isPurchased never run at
   * the same time.
   */
  private SQLiteStatement fetchPlatinumPurchased;
  /**
   * Same flow as isPurchased, with the place column matched in place of the sku.
   */
  public boolean isPlatinumPurchased(long mapId, long driverId, boolean fetchAnonymous){
    synchronized (fetchPurchasedLock)
    {
      if(null == fetchPlatinumPurchased)
      {
        fetchPlatinumPurchased = openHelper.getReadableDatabase().compileStatement("SELECT COUNT(" + PLACE_ID + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + PLACE_ID + "= ? AND " + USER + "= ? ;");
      }
      fetchPlatinumPurchased.bindLong(1, mapId);
      fetchPlatinumPurchased.bindLong(2, driverId);
      long val = fetchPlatinumPurchased.simpleQueryForLong();
      fetchPlatinumPurchased.clearBindings();
      if(!fetchAnonymous){
        return val > 0;
      }
      else{
        if(val > 0){
          return true;
        }
        else{
          return anonymousPurchaseExists(mapId);
        }
      }  
    }
  }
  
  /**
   * True when any purchase row of this sku, owned by driverId or by the anonymous user -1, has
   * flagId set in its premium flags. One matching row is enough; no rows gives false. Both ids are
   * numbers concatenated straight into the SQL text.
   */
  public boolean isPurchasedWithPremiumLayer(long productId, long driverId, int flagId){
    Cursor cursor = null;
    boolean toRet = false;
    try{
      String rawQuery = "SELECT " + PREMIUM_FLAGS + " FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + WELVAVEX_SKU + "=" + productId  + " AND " + USER + " IN (" + driverId + ",-1)";
      cursor = openHelper.getReadableDatabase().rawQuery(rawQuery, null);

      int colIdxFlags = cursor.getColumnIndex(PREMIUM_FLAGS);
      // Scanning continues after a hit; the result can only turn from false to true.
      while (cursor.moveToNext()) {   
        int layerFlags = cursor.getInt(colIdxFlags);
        Flags f = new Flags(layerFlags);
        boolean res = f.getFlag(flagId);
        if(res == true){
          toRet = true;
        }
      }
    }
    finally{
      if(null != cursor){
        cursor.close();
      }
    }
    return toRet;
  }
  
  /**
   * Same check as isPurchasedWithPremiumLayer, keyed on the place column instead of the sku.
   */
  public boolean isPlatinumPurchasedWithPremiumLayer(long mapId, long driverId, int flagId)
  {
    Cursor cursor = null;
    boolean toRet = false;
    try{
      String rawQuery = "SELECT " + PREMIUM_FLAGS + " FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + PLACE_ID + "=" + mapId + " AND " + USER + " IN (" + driverId + ",-1)";
      cursor = openHelper.getReadableDatabase().rawQuery(rawQuery, null);

      int colIdxFlags = cursor.getColumnIndex(PREMIUM_FLAGS);
      while (cursor.moveToNext()) {   
        int layerFlags = cursor.getInt(colIdxFlags);
        Flags f = new Flags(layerFlags);
        boolean res = f.getFlag(flagId);
        if(res == true){
          toRet = true;
        }
      }
    }
    finally{
      if(null != cursor){
        cursor.close();
      }
    }
    return toRet;
  }
  
  private SQLiteStatement fetchPurchasedByType;
  private final Object fetchPurchasedByTypeLock = new Object();
  /**
   * Matches the product type for driverId exactly; unlike the id-based isPurchased there is no
   * anonymous fallback.
   */
  public boolean isPurchased(String productType, long driverId){
    synchronized (fetchPurchasedByTypeLock)
    {
      if(null == fetchPurchasedByType)
      {
        fetchPurchasedByType = openHelper.getReadableDatabase().compileStatement("SELECT COUNT(" + PRODUCT_TYPE + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + PRODUCT_TYPE + "= ? AND " + USER + "= ? ;");
      }
      fetchPurchasedByType.bindString(1, productType);
      fetchPurchasedByType.bindLong(2, driverId);
      long val = fetchPurchasedByType.simpleQueryForLong();
      fetchPurchasedByType.clearBindings();
      return val > 0;
    }
  }
  
  private SQLiteStatement anonPurchaseExists;
  private final Object anonPurchaseExistsLock = new Object();
  /**
   * Counts rows of user -1 with this sku whatever their expiration; rows whose user is NULL are
   * not counted here.
   */
  public boolean anonymousPurchaseExists(long productId){
    synchronized (anonPurchaseExistsLock)
    {
      if(null == anonPurchaseExists)
      {
        anonPurchaseExists = openHelper.getReadableDatabase().compileStatement(" SELECT COUNT(" + ID + ") FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " 
                         + USER + " = -1 AND " + WELVAVEX_SKU + " = ? ;");
      }
      anonPurchaseExists.bindLong(1, productId);
      long val = anonPurchaseExists.simpleQueryForLong();
      anonPurchaseExists.clearBindings();
      return val > 0;
    }        
  }
  
  private SQLiteStatement hasAnonPurchases;
  private final Object hasAnonPurchasesLock = new Object();
  /**
   * Compares expiration with the current time, so a row still at -1, as written by storePurchase,
   * never qualifies. simpleQueryForLong reads the id of the first matching row, and the answer is
   * true when that id is positive.
   */
  public boolean hasValidAnonymousPurchases(){
    synchronized (hasAnonPurchasesLock)
    {
      if(null == hasAnonPurchases)
      {
        hasAnonPurchases = openHelper.getReadableDatabase().compileStatement(" SELECT " + ID + " FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " 
                         + USER + " = -1 AND " + EXPIRATION + " > ? ;");
      }
      hasAnonPurchases.bindLong(1, new DateTime().getTime());
      long val = hasAnonPurchases.simpleQueryForLong();
      hasAnonPurchases.clearBindings();
      return val > 0;
    }        
  }

  /**
   * Compiled on every call rather than cached. Counts rows of user NULL or -1 whose expiration is
   * not -1, so rows written by storePurchase only count after updateExpiration has set a real
   * date.
   */
  public boolean anonymousPurchaseExists()
  {
    SQLiteStatement statement = openHelper.getReadableDatabase().compileStatement("SELECT COUNT(" + ID + ") FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + EXPIRATION + " != -1" + " AND (" + USER + " IS NULL OR " + USER + " = ?);");
    statement.bindLong(1, -1);
    long val = statement.simpleQueryForLong();
    statement.clearBindings();
    return val > 0;
  }
  
  private SQLiteStatement fetchExpiration;
  private final Object fetchExpirationLock = new Object();
  /**
   * Latest expiration of the sku for the user in ConfigurationManager.userId, read at call time.
   * Any exception leaves the result at 0. If the only row still holds -1, the result is -1, unlike
   * the type-based getExpiration, which clamps to 0.
   */
  public long getExpiration(long productId){
    long toRet = 0;
    synchronized (fetchExpirationLock)
    {
      try{
        if(null == fetchExpiration)
        {
          fetchExpiration = openHelper.getReadableDatabase().compileStatement("SELECT MAX(" + EXPIRATION + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + WELVAVEX_SKU + " = ? AND " + USER + " = ? ;");
        }
        fetchExpiration.bindLong(1, productId);
        fetchExpiration.bindLong(2, ConfigurationManager.userId.get());
        toRet = fetchExpiration.simpleQueryForLong();
        fetchExpiration.clearBindings();      
      }catch(Exception ex){}
    }
    return toRet; 
  }
  
  private SQLiteStatement fetchPlatinumExpiration;
  private final Object fetchPlatinumExpirationLock = new Object();
  /**
   * Same as getExpiration(long) but matched on the place column; exceptions likewise yield 0.
   */
  public long getPlatinumExpiration(long productId){
	    long toRet = 0;
	    synchronized (fetchPlatinumExpirationLock)
	    {
	      try{
	        if(null == fetchPlatinumExpiration)
	        {
	          fetchPlatinumExpiration = openHelper.getReadableDatabase().compileStatement("SELECT MAX(" + EXPIRATION + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + PLACE_ID + " = ? AND " + USER + " = ? ;");
	        }
	        fetchPlatinumExpiration.bindLong(1, productId);
	        fetchPlatinumExpiration.bindLong(2, ConfigurationManager.userId.get());
	        toRet = fetchPlatinumExpiration.simpleQueryForLong();
	        fetchPlatinumExpiration.clearBindings();      
	      }catch(Exception ex){}
	    }
	    return toRet; 
	  }
  
  private SQLiteStatement fetchExpirationByType;
  private final Object fetchExpirationByTypeLock = new Object();
  /**
   * Passing -1 as appId excludes only rows whose merchant id is -1.
   */
  public long getExpiration(String type){
	  return getExpiration(type, -1);
  }
  /**
   * IS NOT keeps rows whose merchant_id is NULL, which a plain != would drop. Negative maxima are
   * clamped: if the only matching rows hold -1, the result is Math.max(-1, 0) = 0. Exceptions are
   * not caught here.
   */
  public long getExpiration(String type, int appId){
    synchronized (fetchExpirationByTypeLock)
    {
      if(null == fetchExpirationByType)
      {
        fetchExpirationByType = openHelper.getReadableDatabase().compileStatement("SELECT MAX(" + EXPIRATION + ") FROM "+ PURCHASE_DB_PURCHASE_TABLE + " WHERE " + PRODUCT_TYPE + " = ? AND " + USER + " = ? AND " + MERCHANT_ID + " IS NOT ?");
      }
      fetchExpirationByType.bindString(1, type);
      fetchExpirationByType.bindLong(2, ConfigurationManager.userId.get());
      fetchExpirationByType.bindLong(3, appId);
      long toRet = fetchExpirationByType.simpleQueryForLong();
      fetchExpirationByType.clearBindings();      
      return Math.max(toRet, 0);
    }        
  }
  
  /**
   * Insert statement for the register table, reused across calls under insertRegistrationInfoLock.
   */
  private SQLiteStatement insertRegistrationInfo;
  private final Object insertRegistrationInfoLock = new Object();
  /**
   * Runs the single insert in its own transaction and returns the id from executeInsert, or -1
   * when OR IGNORE skipped the row.
   */
  private long saveRegistrationInfo(long user, int skuStringParsed, String signedReceipt, String signature)
  {
    synchronized(insertRegistrationInfoLock){
      SQLiteDatabase db = openHelper.getWritableDatabase();
      db.beginTransaction();
      try
      {
        if (null == insertRegistrationInfo)
        {
          insertRegistrationInfo = db.compileStatement("INSERT OR IGNORE INTO "
              + PURCHASE_DB_REGISTER_TABLE
              + " ( _id,user,sku,signed_receipt,signature) VALUES (?, ?, ?, ?, ? );");
        }
        insertRegistrationInfo.bindNull(1);
        insertRegistrationInfo.bindLong(2, user);
        insertRegistrationInfo.bindLong(3, skuStringParsed);
        insertRegistrationInfo.bindString(4, signedReceipt);
        insertRegistrationInfo.bindString(5, signature);
        long val = insertRegistrationInfo.executeInsert();
        insertRegistrationInfo.clearBindings();

        db.setTransactionSuccessful();

        return val;
      }     
      finally
      {
        db.endTransaction();
      }  
    }    
  }

  /**
   * Returns an open Cursor typed as Object; the caller casts it and must close it, as
   * sendPendingPurchasesToWelvavex does in its finally block.
   */
  protected Object getUnsentRegistrationInfoCursor(long user)
  {
    String selectQuery = " SELECT * FROM " + PURCHASE_DB_REGISTER_TABLE
        + " WHERE " + USER + "=" + user;
    return openHelper.getReadableDatabase().rawQuery(selectQuery, null);
  }
  
  /**
   * Builds one InAppPurchase per purchase row of the user, in the order the query returns them. A
   * user with no rows gets an empty list, and the cursor is closed even if a read throws.
   */
  public ArrayList<InAppPurchase> getPurchasesByUserId(long userId) {
      String selectQuery = " SELECT * FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + USER + "=" + userId;

      ArrayList<InAppPurchase> toRet = new ArrayList<InAppPurchase>();

      Cursor cursor = null;
      try
      {
          cursor = openHelper.getReadableDatabase().rawQuery(selectQuery, null);

          int colIdxCreated = cursor.getColumnIndex(TIMESTAMP);
          int colIdxExpires = cursor.getColumnIndex(EXPIRATION);
          int colIdxProductId = cursor.getColumnIndex(WELVAVEX_SKU);
          int colIdxProductType = cursor.getColumnIndex(PRODUCT_TYPE);
          int colIdxProductName = cursor.getColumnIndex(PRODUCT_NAME);
          int colIdxPlaceId = cursor.getColumnIndex(PLACE_ID);
          int colIdxPremLayerFlags = cursor.getColumnIndex(PREMIUM_FLAGS);
          int colIdxParentSku = cursor.getColumnIndex(PARENT_SKU);
          int colIdxTrimPurId = cursor.getColumnIndex(WELVAVEX_PURCHASE_ID);
          int colIdxMerchantId = cursor.getColumnIndex(MERCHANT_ID);

          while (cursor.moveToNext()) {
              long created = cursor.getLong(colIdxCreated);
              long expires = cursor.getLong(colIdxExpires);
              int pid = cursor.getInt(colIdxProductId);
              String productType = cursor.getString(colIdxProductType);
              String productName = cursor.getString(colIdxProductName);
              int placeId = cursor.getInt(colIdxPlaceId);
              int plFlags = cursor.getInt(colIdxPremLayerFlags);
              int parentSku = cursor.getInt(colIdxParentSku);
              int welvavexPurchaseId = cursor.getInt(colIdxTrimPurId);
              int merchantId = cursor.getInt(colIdxMerchantId);


              InAppPurchase inAppPurchase = new InAppPurchase(created, expires, pid, productType, productName, placeId, 
            		  											plFlags, parentSku, welvavexPurchaseId, merchantId);
              toRet.add(inAppPurchase);
          }
      }
      finally {
          if(cursor != null){
              cursor.close();
          }
      }
      return toRet;
  }
  
  /**
   * Builds its list the same way as getPurchasesByUserId, from every purchase row of the user.
   */
  public ArrayList<InAppPurchase> getPlatinumPurchasesByUserId(long userId) {
      String selectQuery = " SELECT * FROM " + PURCHASE_DB_PURCHASE_TABLE + " WHERE " + USER + "=" + userId;

      ArrayList<InAppPurchase> toRet = new ArrayList<InAppPurchase>();

      Cursor cursor = null;
      try
      {
          cursor = openHelper.getReadableDatabase().rawQuery(selectQuery, null);

          int colIdxCreated = cursor.getColumnIndex(TIMESTAMP);
          int colIdxExpires = cursor.getColumnIndex(EXPIRATION);
          int colIdxProductId = cursor.getColumnIndex(WELVAVEX_SKU);
          int colIdxProductType = cursor.getColumnIndex(PRODUCT_TYPE);
          int colIdxProductName = cursor.getColumnIndex(PRODUCT_NAME);
          int colIdxPlaceId = cursor.getColumnIndex(PLACE_ID);
          int colIdxPremLayerFlags = cursor.getColumnIndex(PREMIUM_FLAGS);
          int colIdxParentSku = cursor.getColumnIndex(PARENT_SKU);
          int colIdxTrimPurId = cursor.getColumnIndex(WELVAVEX_PURCHASE_ID);
          int colIdxMerchantId = cursor.getColumnIndex(MERCHANT_ID);

          while (cursor.moveToNext()) {
              long created = cursor.getLong(colIdxCreated);
              long expires = cursor.getLong(colIdxExpires);
              int pid = cursor.getInt(colIdxProductId);
              String productType = cursor.getString(colIdxProductType);
              String productName = cursor.getString(colIdxProductName);
              int placeId = cursor.getInt(colIdxPlaceId);
              int plFlags = cursor.getInt(colIdxPremLayerFlags);
              int parentSku = cursor.getInt(colIdxParentSku);
              int welvavexPurchaseId = cursor.getInt(colIdxTrimPurId);
              int merchantId = cursor.getInt(colIdxMerchantId);


              InAppPurchase inAppPurchase = new InAppPurchase(created, expires, pid, productType, productName, placeId, 
            		  											plFlags, parentSku, welvavexPurchaseId, merchantId);
              toRet.add(inAppPurchase);
          }
      }
      finally {
          if(cursor != null){
              cursor.close();
          }
      }
      return toRet;
  }


  /**
   * The loop runs inside one transaction so the rows commit together or not at all; insertPurchase
   * takes its database from the same helper and so joins this transaction.
   */
  public void insertPurchases(long userId, ArrayList<InAppPurchase> purchases) 
  {
      SQLiteDatabase db = openHelper.getWritableDatabase();
      db.beginTransaction();
      try{
          for (InAppPurchase ip : purchases) {
              insertPurchase(  userId,  ip.getCreated(),  ip.getExpires(), ip.getProductId(), ip.getProductType(), ip.getProductName(),
                      ip.getPlaceId(), ip.getPremiumLayerFlagsValue(), ip.getParentProductId() );

          }
          Debug.debugWrite("SQLitePM:: inserted " + purchases.size() + " purchases");
          db.setTransactionSuccessful();
      }finally {
          db.endTransaction();
      }


  }
  
  
  
  /**
   * Insert statement for the purchase table, guarded by insertPurchaseLock.
   */
  private SQLiteStatement insertPurchase;
  private final Object insertPurchaseLock = new Object();
  /**
   * Inserts one purchase row and relies on OR IGNORE, so a conflicting row is dropped without an
   * error. It opens no transaction of its own; when called from insertPurchases it becomes part of
   * that batch.
   */
  public void insertPurchase(long userId, long timeStamp, long expiration, 
        int productId, String productType, String productName, 
        int mapId, int premiumFlags,
        int baseProductId)
  {
    synchronized(insertPurchaseLock){
      SQLiteDatabase db = openHelper.getWritableDatabase();

      if (null == insertPurchase)
      {
        insertPurchase = db.compileStatement("INSERT OR IGNORE INTO "
                + PURCHASE_DB_PURCHASE_TABLE
                + " ( _id,user,timestamp,expiration,sku,product_type,product_name,place_id,premium_flags,psku) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
      }
      insertPurchase.bindNull(1);
      insertPurchase.bindLong(2, userId);
      insertPurchase.bindLong(3, timeStamp);
      insertPurchase.bindLong(4, expiration);
      insertPurchase.bindLong(5, productId);
      // bindString does not accept null, so a missing type or name is bound as SQL NULL instead.
      if (productType == null)
      {
        insertPurchase.bindNull(6);
      }
      else
      {
        insertPurchase.bindString(6, productType);
      }
      if (productName == null)
      {
    	  insertPurchase.bindNull(7);
      }
      else
      {
    	  insertPurchase.bindString(7, productName);
      }

      insertPurchase.bindLong(8, mapId);
      insertPurchase.bindLong(9, premiumFlags);
      insertPurchase.bindLong(10, baseProductId);
      			  
      insertPurchase.executeInsert();
      insertPurchase.clearBindings();
    } 
  }
  
  /**
   * New keys start with activated 0. Because of OR IGNORE, inserting a key that conflicts with an
   * existing row leaves that row and its activated value unchanged.
   */
  public void insertActivationKey(String activationKey){
	  synchronized(insertActivationKeyLock){
		  SQLiteDatabase db = openHelper.getWritableDatabase();
		  db.beginTransaction();
		  try
		  {
			  if (null == insertActivationKey )
			    {
	  			  insertActivationKey = db.compileStatement(
	                "INSERT OR IGNORE INTO " + PURCHASE_DB_ACTIVATION_TABLE + " ( activation_key,activated) VALUES (?, ?);");
			    }
				  insertActivationKey.bindString(1, activationKey);
				  insertActivationKey.bindLong(2, 0); // set 0, as at the time of insertion, key is not activated yet
				  insertActivationKey.executeInsert();
				  insertActivationKey.clearBindings();
				  
				  db.setTransactionSuccessful();
		  }
		  finally{
			  db.endTransaction();
		  }
	  }	  
  }
  
  /**
   * Sets the activated value on every row holding this key; a key never inserted matches no row
   * and nothing changes.
   */
  public void updateActivationKeyResult(String activationKey, int activated){
	  synchronized (updateActivationKeyLock){
		  SQLiteDatabase db = openHelper.getWritableDatabase();
		  db.beginTransaction();
		  try
		  {
			  if (null == updateActivationKey )
			    {
				  updateActivationKey = db.compileStatement(
	                "UPDATE " + PURCHASE_DB_ACTIVATION_TABLE + " SET " + ACTIVATED + "=? WHERE " + ACTIVATION_KEY + "=? ;");
			    }
			  updateActivationKey.bindLong(1, activated);
			  updateActivationKey.bindString(2, activationKey);
			  updateActivationKey.execute();
			  updateActivationKey.clearBindings();
			  db.setTransactionSuccessful();
		  }
		  finally{
			  db.endTransaction();
		  }
	  }
  }
  
  /**
   * Returns -2 when the key has no row, else the stored activated value, which is 0 right after
   * insertActivationKey. A null key becomes the text "null" through String.valueOf.
   */
  public int getActivationKeyResult(String activationKey){
	  int toRet = -2;// not found
	  Cursor cursor = null;
	  try{
		  String rawQuery = "SELECT " + ACTIVATED + " FROM " + PURCHASE_DB_ACTIVATION_TABLE + " WHERE " + ACTIVATION_KEY + "= ?";
	      cursor = openHelper.getReadableDatabase().rawQuery(rawQuery, new String[]{String.valueOf(activationKey)});
	      if(cursor.moveToFirst()){
	    	  int colIdxActivated =cursor.getColumnIndex(ACTIVATED);
	    	  toRet = cursor.getInt(colIdxActivated);
	      }	      
	  }
	  finally{
		  if(null != cursor){
			  cursor.close();
		  }
	  }
	  return toRet;
  }
  
  /**
   * Statement fields used by the activation methods above, each paired with its own lock.
   */
  private SQLiteStatement insertActivationKey;
  private final Object insertActivationKeyLock = new Object();
  
  private SQLiteStatement updateActivationKey;
  private final Object updateActivationKeyLock = new Object();
  
  private SQLiteStatement hasSDCardActivation;
  private final Object hasSDCardActivationLock = new Object();
  
  /**
   * True when at least one key holds activated exactly 1; rows left at 0 or set to any other value
   * do not count.
   */
  public boolean hasSDCardActivation(){
	  synchronized(hasSDCardActivationLock){
		  if(null == hasSDCardActivation)
		  {		
			  hasSDCardActivation = openHelper.getReadableDatabase().compileStatement("SELECT COUNT(*) FROM " + PURCHASE_DB_ACTIVATION_TABLE +" WHERE " + ACTIVATED + " = 1");
		  }
		  long val = hasSDCardActivation.simpleQueryForLong();
		  return val > 0 ? true : false;
	  }
  }
  
  private SQLiteStatement updatePurchase;
  private final Object updatePurchaseLock = new Object();
  /**
   * Sets the expiration on every row of the user with this sku. This is how the -1 written by
   * storePurchase gets a real date after registration; if no rows match, nothing changes.
   */
  public void updateExpiration(long user, long expiration, int productId)
  {
    synchronized(updatePurchaseLock)
    {
      Debug.debugWrite("SQLitePM:: updating user= "+ user + ", exp=" + expiration + ", sku=" + productId);
      SQLiteDatabase db = openHelper.getWritableDatabase();
      db.beginTransaction();
      try
      {
        if (null == updatePurchase)
        {
          updatePurchase = db
                  .compileStatement("UPDATE "
                          + PURCHASE_DB_PURCHASE_TABLE
                          + " SET " + EXPIRATION + "=? WHERE " + USER + "=? AND " + WELVAVEX_SKU + "=? ;");
        }
        updatePurchase.bindLong(1, expiration);
        updatePurchase.bindLong(2, user);
        updatePurchase.bindLong(3, productId);       
        updatePurchase.execute();
        updatePurchase.clearBindings();

        db.setTransactionSuccessful();
      }finally{
        db.endTransaction();
      }
      
    }
  }

  /**
   * Deletes every purchase row of the user and leaves register and activation rows in place; the
   * id is passed as decimal text, so 42 becomes "42".
   */
  public void clearAllPurchases(long user) {
      String clause = USER + "=? ";
      String[] args = { user+""};
      openHelper.getWritableDatabase().delete(PURCHASE_DB_PURCHASE_TABLE, clause, args);
  }
  
  /**
   * The user id is read once, so every callback updates rows of that same user even if the
   * configured user changes later. Each register row is sent through its own DrmInAppPurchase
   * request.
   */
  public void sendPendingPurchasesToWelvavex()
  {
    final long userId = ConfigurationManager.userId.get();
    Cursor regInfo = null;
    try{
      regInfo = (Cursor)getUnsentRegistrationInfoCursor(userId);
      while (regInfo.moveToNext())
      {
        // The row values are copied into finals before the listener is built, because the listener
        // captures them while the cursor moves on and is closed in finally.
        final int registerId = regInfo.getInt(regInfo.getColumnIndex(ID));
        final int welvavexSku = regInfo.getInt(regInfo.getColumnIndex(WELVAVEX_SKU));
        final String signedReceipt = regInfo.getString(regInfo.getColumnIndex(SIGNED_RECEIPT));
        final String signature = regInfo.getString(regInfo.getColumnIndex(SIGNATURE));
        final String googlePurchaseId = regInfo.getString(regInfo.getColumnIndex(GOOGLE_PURCHASE_ID));
        RestAPISuccessFailureListener register = new RestAPISuccessFailureListener()
        {
          @Override
          public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception rae)
          {
            // These two rejections are treated as final, so the register row is dropped and not
            // sent again; any other failure keeps the row for the next call.
            if(rae instanceof InAppPurchaseTrialAlreadyUsedException|| rae instanceof InAppPurchaseDuplicateSubscriptionException){
              clearRegistrationInfo(registerId);
            }
            else{
              Debug.debugWrite("sendingPurchasesToWelvavex Failed: " + rae.getMessage(), true);         
            }
          }

          @Override
          public void onRestAPIMethodCallSuccess(RestAPIMethod method)
          {
            // A null expiration date leaves the stored value as it is; the register row is still
            // removed as long as registerId is not -1.
            final DateTime expired = ((DrmInAppPurchase)method).getExpirationDate();
            if(expired != null)
            {
              updateExpiration(userId, expired.getTime(), welvavexSku);
            }
              
            if(registerId != -1)
            {
               clearRegistrationInfo(registerId);
            }
            }
          };
          // The subscription flag depends on whether PurchaseManager.subscriptionsSkus contains
          // the purchase id stored in the register row.
          boolean isSubscription = PurchaseManager.subscriptionsSkus.contains(googlePurchaseId);
          new DrmInAppPurchase(register, welvavexSku, googlePurchaseId, isSubscription, signedReceipt, signature).execute(); 
      }
    }
    finally{
      if(null != regInfo){
        regInfo.close();
      }
    }
  }
  
  
  
  /**
   * Debug output that logs each purchase row ordered by timestamp, with both timestamp and
   * expiration formatted through DateTime.
   */
  public void dumpAllPurchases()
  {
    Cursor cursor = null;
    try
    {
      String selectQuery = "SELECT * FROM " + PURCHASE_DB_PURCHASE_TABLE + " ORDER BY " + TIMESTAMP
              + " ASC";

      cursor = openHelper.getReadableDatabase().rawQuery(selectQuery, null);
      
      Log.i("SqlPM::DAP", "************************************");
      Log.i("SqlPM::DAR", "*******   PURCHASE TABLE     *******");
      Log.i("SqlPM::DAP", "************************************");
      while (cursor.moveToNext())
      {
        int dbId = cursor.getInt(cursor.getColumnIndex(ID));
        int appId = cursor.getInt(cursor.getColumnIndex(WELVAVEX_SKU));
        int user = cursor.getInt(cursor.getColumnIndex(USER));
        String ptype = cursor.getString(cursor.getColumnIndex(PRODUCT_TYPE));
        String pname = cursor.getString(cursor.getColumnIndex(PRODUCT_NAME));
        long date = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
        DateTime dt = new DateTime(date);
        
        long dateExp = cursor.getLong(cursor.getColumnIndex(EXPIRATION));
        DateTime dtExp = new DateTime(dateExp);
        
        int premiumFlags = cursor.getInt(cursor.getColumnIndex(PREMIUM_FLAGS));

        Log.i("SqlPM::DAP", "ID:" + dbId + " | WELVAVEX_SKU:" + appId
                + " | USER:" + user + " | PRODUCT_TYPE:" + ptype + " | PRODUCT_TYPE:" + pname + " | TIMESTAMP:" + dt.getDateOnlyString() + " | EXPIRATION:" + dtExp.getDateOnlyString() + " | PREMIUM:" + premiumFlags);
      }
      Log.i("SqlPM::DAP", "************************************" + "\n\n");
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }
  
  /**
   * Debug output that logs every register row ordered by user, including the full signed receipt
   * and signature.
   */
  public void dumpAllRegisters()
  {
    Cursor cursor = null;
    try
    {
      String selectQuery = "SELECT * FROM " + PURCHASE_DB_REGISTER_TABLE + " ORDER BY " + USER
              + " ASC";

      cursor = openHelper.getReadableDatabase().rawQuery(selectQuery, null);
      
      Log.i("SqlPM::DAR", "************************************");
      Log.i("SqlPM::DAR", "*******   REGISTER TABLE     *******");
      Log.i("SqlPM::DAR", "************************************");
      while (cursor.moveToNext())
      {
        int dbId = cursor.getInt(cursor.getColumnIndex(ID));
        int appId = cursor.getInt(cursor.getColumnIndex(WELVAVEX_SKU));
        int user = cursor.getInt(cursor.getColumnIndex(USER));
        String signedReceipt = cursor.getString(cursor.getColumnIndex(SIGNED_RECEIPT));
        String signature = cursor.getString(cursor.getColumnIndex(SIGNATURE));
        
        Log.i("SqlPM::DAP", "ID:" + dbId + " | WELVAVEX_SKU:" + appId
                + " | USER:" + user + " | SIGNED_RECEIPT:" + signedReceipt + " | SIGNATURE:" + signature);
      }
      Log.i("SqlPM::DAP", "************************************" + "\n\n");
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }
  /**
   * Debug output that logs each activation key with its activated value, sorted by key.
   */
  public void dumpAllActivationRecords(){
	  Cursor cursor = null;
	  try{
		  String selectQuery = "SELECT * FROM " + PURCHASE_DB_ACTIVATION_TABLE + " ORDER BY " + ACTIVATION_KEY
				  + " ASC";
		  cursor = openHelper.getReadableDatabase().rawQuery(selectQuery, null);
		  Log.i("SqlPM::DAAR", "************************************");
	      Log.i("SqlPM::DAAR", "******* ACTIVATION KEY TABLE *******");
	      Log.i("SqlPM::DAAR", "************************************");
	      while (cursor.moveToNext())
	      {
	    	  String activationKey = cursor.getString(cursor.getColumnIndex(ACTIVATION_KEY));
		      int activated = cursor.getInt(cursor.getColumnIndex(ACTIVATED));	   		
		      Log.i("SqlPM::DAAR", "ACTIVATION_KEY:" + activationKey + " | ACTIVATED:"	            
		                + activated);
	      }
	      Log.i("SqlPM::DAAR", "************************************" + "\n\n");
	  }
	  finally{
		  if(cursor != null){
			  cursor.close();
		  }
	  }
  }
}
