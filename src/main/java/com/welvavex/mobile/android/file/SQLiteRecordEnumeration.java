package com.welvavex.mobile.android.file;

import android.database.Cursor;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

/**
 * Walks a cursor of record ids and loads each record's bytes from rs.
 */
public class SQLiteRecordEnumeration implements RecordEnumeration {
	
	private Cursor cursor;
	private SQLiteRecordStore rs;
	
    /**
     * Constructs an enumeration over the record ids in the given cursor.
     *
     * @param cursor the cursor whose first column holds the record ids
     * @param rs the record store the records are read from
     */
	
	public SQLiteRecordEnumeration(Cursor cursor, SQLiteRecordStore rs) {
		this.cursor = cursor;
		this.rs = rs;
	}
	
	
	/**
     * Releases the underlying cursor.
     */
    public void destroy(){
    	if(cursor != null){
    		cursor.close();
    	}
    }

    /**
     * Returns <code>true</code> if more elements exist in this enumeration's
     * record store, <code>false</code> otherwise.
     * @return <code>true</code> if there are more record store entries
     * available; <code>false</code> if all of the requested
     * record store records have been enumerated.
     */
    public boolean hasNextElement(){
    	// The cursor starts before its first row, and that position is not last, so this stays
    	// true until the last row has been read.
    	if(cursor.getCount() == 0){
    		return false;
    	}
    	else{
    		return !cursor.isLast();
    	}
    }

    /**
     * Returns the record ID of the next record in this enumeration.
     * @return  the RecordID of the next object in the enumeration.
     * @throws InvalidRecordIDException if there is no next record
     */
    public int nextRecordId() throws InvalidRecordIDException{
    	// moveToNext fails once the last row has been passed, which is reported as
    	// InvalidRecordIDException.
    	if(!cursor.moveToNext()){
    		throw new InvalidRecordIDException(new Exception());
    	}
    	else{
    		return cursor.getInt(0);
    	}
    }
    
    /**
     * Advances the cursor like nextRecordId, then reads that record's bytes from rs.
     */
    public byte[] nextRecord() 
            throws InvalidRecordIDException,
            RecordStoreNotOpenException,
            RecordStoreException {
    	return rs.getRecord(nextRecordId());
    }


    /**
     * Requeries the cursor so the records are presented again
     * as if the enumeration had just been created.
     */
    public void reset(){
    	cursor.requery();
    }

}
