/*
 * Contract for stepping through a record store's entries, yielding either each record's bytes or
 * its id; reset and destroy manage the cursor itself.
 */
package com.welvavex.mobile.file;

public interface RecordEnumeration
{
	public void destroy();
	public boolean hasNextElement();
	public byte[] nextRecord()
			throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException;
	public int nextRecordId() throws InvalidRecordIDException;
	public void reset();
}
