package com.welvavex.mobile;

/**
 * This class is designed to be thrown when anything network related throws an exception
 *
 */
public class WelvavexNetworkException extends WelvavexException {
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 4811059769692046911L;

	public WelvavexNetworkException(String message) {
		super(message);
	}
	
	/**
	 * Passes both the displayed message and the underlying one to the superclass.
	 */
	public WelvavexNetworkException(String message, String originalMessage) {
		super(message, originalMessage);
	}
	
}
