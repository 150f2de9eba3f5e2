/*
 * Record store error that wraps a throwable: getMessage and toString return that throwable's
 * message and string form instead of its own.
 */
package com.welvavex.mobile.file;

public class InvalidRecordIDException extends RecordStoreException
{
	public InvalidRecordIDException(Throwable t)
	{
		super(t);
	}
	
	@Override
	public String getMessage()
	{
		return t.getMessage();
	}
	
	@Override
	public String toString()
	{
		return t.toString();
	}
}
