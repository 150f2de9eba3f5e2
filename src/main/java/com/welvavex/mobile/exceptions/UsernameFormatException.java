/*
 * Adds no members to WelvavexException, so callers can tell it apart only by its type.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class UsernameFormatException extends WelvavexException
{
	
}
