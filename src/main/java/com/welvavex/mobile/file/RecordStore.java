/*
 * Contract for a store of byte-array records addressed by int ids: records are added, read,
 * overwritten and deleted by id, listed through a RecordEnumeration, and the store reports its
 * size, free space and record count. Almost every method declares RecordStoreNotOpenException, so
 * callers must hold an open store, and closeRecordStore ends that state.
 */
package com.welvavex.mobile.file;

public interface RecordStore
{
	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException,
			RecordStoreFullException;

	public void closeRecordStore()
			throws RecordStoreNotOpenException, RecordStoreException;

	public void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException;

	/**
	 * The sort flag is the only control offered over the order in which the returned enumeration
	 * yields records.
	 */
	public RecordEnumeration enumerateRecords(boolean sort)
			throws RecordStoreNotOpenException;

	public String getName()
			throws RecordStoreNotOpenException;

	public int getNextRecordID()
			throws RecordStoreNotOpenException, RecordStoreException;

	public int getNumRecords()
			throws RecordStoreNotOpenException;

	public byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException;

	public int getSize()
			throws RecordStoreNotOpenException;

	public int getSizeAvailable()
			throws RecordStoreNotOpenException;

	public int getTotalSize()
			throws RecordStoreNotOpenException;

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException, RecordStoreFullException;
}
