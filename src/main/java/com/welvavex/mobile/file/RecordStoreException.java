package com.welvavex.mobile.file;

/**
 * Base of the record store exceptions: wraps the throwable that caused it.
 */
public class RecordStoreException extends Exception
{
	protected Throwable t;

	public RecordStoreException(Throwable t)
	{
		super(t);
		this.t = t;
	}
}
