package com.welvavex.mobile;

/**
 * Checked base of the application's exceptions: a user message plus a details string
 * (the server's error key or the underlying message).
 */
public class WelvavexException extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;
	private String details;

	public WelvavexException() {
	}

	public WelvavexException(String message) {
		this.message = message;
	}

	public WelvavexException(String message, String details) {
		this.message = message;
		this.details = details;
	}

	public WelvavexException(String message, String details, Exception cause) {
		super(cause);
		this.message = message;
		this.details = details;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
