/*
 * Exception that keeps the text that failed to parse and builds its USNG parse-failure message
 * from that text.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.WelvavexException;

import java.io.Serializable;

public class IllegalCoordinateFormatException extends WelvavexException implements Serializable
{
    private static final long serialVersionUID = -2494712099708055946L;
    private String illegalFormatCoordinates;
    
    public IllegalCoordinateFormatException(String illegalFormatCoordinates)
    {
        this.illegalFormatCoordinates = illegalFormatCoordinates;
    }
    
    public String getMessage()
    {
        // The message is built on each call from the stored text, so a null input shows as "null".
        return "% can't parse " + illegalFormatCoordinates +" as USNG format";
    }
}
