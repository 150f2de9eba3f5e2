package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * Not mapped in Exceptions. The constructors forward network and error text to WelvavexException.
 */
public class AccessPointException extends WelvavexException {

    public AccessPointException() {
    }

    public AccessPointException(String error) {
        super(error);
    }

    public AccessPointException(String network, String error) {
        super(network, error);
    }

    public AccessPointException(String network, String error, Exception ex) {
        super(network, error, ex);
    }
}
