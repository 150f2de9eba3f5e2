/*
 * Checked exception whose getMessage returns its own stored field, since the constructor never
 * passes the message to the superclass.
 */
package com.welvavex.mobile.media;

/**
 * Media exception
 */
public class MediaException extends java.lang.Exception{
    /** message field */
    private String message;
    
    public MediaException(String message){
        this.message=message;
    }
    
    /**
     * 
     * @return message string
     */
    @Override
    public String getMessage(){
        return message;
    }
}
