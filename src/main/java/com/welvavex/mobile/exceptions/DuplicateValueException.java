/*
 * Base of the duplicate-value errors, also mapped under its own key.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class DuplicateValueException extends WelvavexException {
}
