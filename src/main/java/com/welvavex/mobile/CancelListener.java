/*
 * Callback that receives the object whose operation was cancelled.
 */
package com.welvavex.mobile;

public interface CancelListener {
	public abstract void Cancelled(Object o);
}
