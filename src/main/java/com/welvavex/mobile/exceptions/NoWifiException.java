/*
 * Network error not registered in Exceptions; its constructors forward network and error text to
 * WelvavexNetworkException.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexNetworkException;

public class NoWifiException extends WelvavexNetworkException {

    private static final long serialVersionUID = 1L;

    public NoWifiException(String error) {
        super(error);
    }

    public NoWifiException(String network, String error) {
        super(network, error);
    }
}
