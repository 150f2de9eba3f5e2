/*
 * Mapped error; under one application name it keeps the caller's text.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class ExceededDeviceLimitException extends WelvavexException {
}
