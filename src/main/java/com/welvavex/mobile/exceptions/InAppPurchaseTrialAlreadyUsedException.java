/*
 * InAppPurchaseException subtype that Exceptions builds for key
 * InAppPurchaseTrialAlreadyUsedException.
 */
package com.welvavex.mobile.exceptions;

public class InAppPurchaseTrialAlreadyUsedException extends InAppPurchaseException {
}
