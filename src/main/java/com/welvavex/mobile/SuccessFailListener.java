package com.welvavex.mobile;

/**
 * A listener for methods that should acknowledge success or failure
 *
 */
public interface SuccessFailListener {
	public void success(Object o);
	/**
	 * Failure carries a message in addition to the object given to success().
	 */
	public void failure(Object o, String message);

}
