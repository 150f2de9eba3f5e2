/*
 * Maps error keys to exception classes in a static table filled once when the class loads, then
 * builds an instance for a key on request. getExceptionType looks up the key, instantiates the
 * class reflectively, and fills message and details from a resource string. One pairing of
 * application name and key instead keeps the caller's text. Any failure in lookup, cast,
 * instantiation or resource loading lands in a catch-all, which returns a plain WelvavexException
 * built from value and key.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Hashtable;

/**
 * Turns a server error key into a typed WelvavexException.
 */
public class Exceptions {

    /**
     * Raw Hashtable from key string to Class; each key equals the simple name of its class, and
     * lookups are exact and case-sensitive.
     */
    private static Hashtable exceptionTypes = new Hashtable();

    static {
        // Each registered class must extend WelvavexException and have a public no-argument
        // constructor for newInstance. Every class listed here declares no constructor and so gets
        // the default one. A class that breaks either rule falls into the generic fallback.
        exceptionTypes.put("AllSportEmailLoginException", AllSportEmailLoginException.class);
        exceptionTypes.put("AllSportPhoneNumberLoginException", AllSportPhoneNumberLoginException.class);
        exceptionTypes.put("AllSportUnknownLoginException", AllSportUnknownLoginException.class);
        exceptionTypes.put("AuthTokenIPAddressException", AuthTokenIPAddressException.class);
        exceptionTypes.put("ContentLengthMissmatchException", ContentLengthMissmatchException.class);
        exceptionTypes.put("SDCardAlreadyActivatedException", SDCardAlreadyActivatedException.class);
        exceptionTypes.put("SDCardDecryptException", SDCardDecryptException.class);
        exceptionTypes.put("DuplicateDisplayNameException", DuplicateDisplayNameException.class);
        exceptionTypes.put("DuplicateEmailAddressException", DuplicateEmailAddressException.class);
        exceptionTypes.put("DuplicatePhoneNumberException", DuplicatePhoneNumberException.class);
        exceptionTypes.put("DuplicateUsernameException", DuplicateUsernameException.class);
        exceptionTypes.put("DuplicateValueException", DuplicateValueException.class);
        exceptionTypes.put("EmailAddressFormatException", EmailAddressFormatException.class);
        exceptionTypes.put("ExpiredAuthTokenException", ExpiredAuthTokenException.class);
        exceptionTypes.put("InAppPurchaseAccountClosedException", InAppPurchaseAccountClosedException.class);
        exceptionTypes.put("InAppPurchaseAccountLockedException", InAppPurchaseAccountLockedException.class);
        exceptionTypes.put("InAppPurchaseAccountNotFoundException", InAppPurchaseAccountNotFoundException.class);
        exceptionTypes.put("InAppPurchaseDuplicateSubscriptionException", InAppPurchaseDuplicateSubscriptionException.class);
        exceptionTypes.put("InAppPurchaseException", InAppPurchaseException.class);
        exceptionTypes.put("InAppPurchaseIneligibleProductException", InAppPurchaseIneligibleProductException.class);
        exceptionTypes.put("InAppPurchaseOverSpendingLimitException", InAppPurchaseOverSpendingLimitException.class);
        exceptionTypes.put("IncorrectPasswordException", IncorrectPasswordException.class);
        exceptionTypes.put("InvalidAuthTokenException", InvalidAuthTokenException.class);
        exceptionTypes.put("InvalidCredentialsException", InvalidCredentialsException.class);
        exceptionTypes.put("MediaToPoiException", MediaToPoiException.class);
        exceptionTypes.put("MissingCapabilityException", MissingCapabilityException.class);
        exceptionTypes.put("MissingParameterException", MissingParameterException.class);
        exceptionTypes.put("NotAuthorizedException", NotAuthorizedException.class);
        exceptionTypes.put("ParameterException", ParameterException.class);
        exceptionTypes.put("ParameterOutOfRangeException", ParameterOutOfRangeException.class);
        exceptionTypes.put("PasswordFormatException", PasswordFormatException.class);
        exceptionTypes.put("PhoneNumberFormatException", PhoneNumberFormatException.class);
        exceptionTypes.put("RecordNotFoundException", RecordNotFoundException.class);
        exceptionTypes.put("RequestException", RequestException.class);
        exceptionTypes.put("RequestTooLargeException", RequestTooLargeException.class);
        exceptionTypes.put("SearchAreaTooLargeException", SearchAreaTooLargeException.class);
        exceptionTypes.put("UsernameFormatException", UsernameFormatException.class);
        exceptionTypes.put("InAppPurchaseTrialAlreadyUsedException", InAppPurchaseTrialAlreadyUsedException.class);
        exceptionTypes.put("ExceededDeviceLimitException", ExceededDeviceLimitException.class);
        exceptionTypes.put("UpgradeRequiredException", UpgradeRequiredException.class);
        exceptionTypes.put("ExpiredSubscriptionException", ExpiredSubscriptionException.class);
    }

    /**
     * Never returns null. For a mapped key such as "RecordNotFoundException", the message comes
     * from the resource "error_RecordNotFoundException" and the details hold the key. Any other
     * key gives a generic WelvavexException(value, key).
     */
    public static WelvavexException getExceptionType(String key, String value) {
        // A null key makes Hashtable.get throw NullPointerException; the catch below turns that
        // into WelvavexException(value, null).
        WelvavexException exception;
        try {
            //get the class

            Class exceptionClass = (Class) exceptionTypes.get(key);
            if (null != exceptionClass) {
                //create the instance
                exception = (WelvavexException) exceptionClass.newInstance();
                // For one application name, compared case-insensitively, a device-limit error
                // keeps the caller's value text as its message instead of the resource string.
                // Other keys under that name, and this key under other names, take the resource
                // path.
                if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())
                        && key.equalsIgnoreCase("ExceededDeviceLimitException")) {
                    exception.setMessage(value);
                    exception.setDetails(key);
                } else {
                    //set the message
                    exception.setMessage(ResourceManager.getString("error_" + key));
                    exception.setDetails(key);
                }
            } else {
                exception = new WelvavexException(value, key);
            }
        } catch (Throwable e) {
            // Catches any Throwable: a class that fails the cast, one without a usable
            // constructor, or a resource lookup that throws. The method therefore still hands back
            // an exception object.
            exception = new WelvavexException(value, key);
        }
        return exception;
    }
}
