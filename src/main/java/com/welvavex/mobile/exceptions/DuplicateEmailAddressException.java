/*
 * Duplicate-value subtype that Exceptions creates for key DuplicateEmailAddressException.
 */
package com.welvavex.mobile.exceptions;

public class DuplicateEmailAddressException extends DuplicateValueException {
}
