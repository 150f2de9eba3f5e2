/*
 * Error created by Exceptions for key SearchAreaTooLargeException; no extra state.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class SearchAreaTooLargeException extends WelvavexException {
}
