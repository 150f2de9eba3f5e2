/*
 * Base of the in-app purchase errors, also mapped under its own key.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class InAppPurchaseException extends WelvavexException {
}
