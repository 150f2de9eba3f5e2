/*
 * Record store error that wraps a throwable: its message and toString come straight from that
 * throwable rather than from this class.
 */
package com.welvavex.mobile.file;

public class RecordStoreFullException extends RecordStoreException
{
	public RecordStoreFullException(Throwable t)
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
