/*
 * Network error outside the Exceptions key map; both constructors pass their network and error
 * text straight to WelvavexNetworkException.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexNetworkException;

public class NoInternetConnectionException extends WelvavexNetworkException {

    private static final long serialVersionUID = 1L;

    public NoInternetConnectionException(String error) {
        super(error);
    }

    public NoInternetConnectionException(String network, String error) {
        super(network, error);
    }
}
