package com.welvavex.mobile.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class TextUtil {
	
	public static final String ELLIPSIS = "\u2026";

	public static final String DEFAULT_STRING_ENCODING = "UTF-8"; 


	/**
	 * decode a url encoded string (not all %25 compliant)
	 * @param str
	 * @return decoded string
	 */
	public static String urlDecode(String str) {
		StringBuffer buffer = new StringBuffer();

		for(int i = 0, size = str.length(); i < size; i++){

			if(str.charAt(i) != '%')
				buffer.append(str.charAt(i));
			else if(str.length() >= (i + 3)){
				// A '%' with fewer than two characters after it is dropped. One followed by
				// non-hex characters is also dropped, and those characters are kept as text. Each
				// escape becomes a single char of value 0-255, so multi-byte sequences are not
				// recombined.
				try{
					buffer.append((char)Integer.parseInt(str.substring(i + 1, i + 3), 16));
					i += 2;
				}catch(NumberFormatException e){
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Helper method - splits string using split char, or set of chars
	 * @param str
	 * @param splitStr
	 * @return
	 */
	public static Vector<String> split(String str, String splitStr){
		return split(str, splitStr, null);
	}

	/**
	 * Helper method - splits string using split char, and performs encoding on split string
	 * @param str
	 * @param splitStr
	 * @return
	 */
	public static Vector<String> split(String str, String splitStr, String encoding){
		Vector<String> rtn = new Vector<String>();
		int index = str.indexOf(splitStr);
		int subIndex = 0;
		String tmp = null;

		// Adjacent separators give empty elements, but a trailing separator adds none. Example:
		// split("a,,b,", ",") gives a, "", b.
		while(index > -1){
			tmp = getEncodedString(str.substring(subIndex, index), encoding);
			// getEncodedString returns null for an empty piece, a null encoding or a failure, so
			// in those cases the raw substring is kept.
			if (tmp != null) {
				rtn.addElement(tmp);
			} else {
				rtn.addElement(str.substring(subIndex, index));
			}
			subIndex = index + splitStr.length();

			index = str.indexOf(splitStr, subIndex);
		}

		if(subIndex < str.length()){
			tmp = getEncodedString(str.substring(subIndex, str.length()), encoding);
			if (tmp != null) {
				rtn.addElement(tmp);
			} else {
				rtn.addElement(str.substring(subIndex, str.length()));
			}
		}		

		return rtn;
	}

	
	/**
	 * Description: gets the string's bytes in the given encoding and
	 * rebuilds a string from them with the platform encoding
	 * @param instr
	 * @return re-encoded string, or null if it can't be done
	 */
	public static String getEncodedString(String instr, String encoding) {
		String encodedString = null;
		if((instr == null) || (instr.length() == 0)
				|| (encoding == null) || (encoding.length() == 0)){
			// can't do it
		}
		else {
			try {
				// The bytes are decoded with the platform charset, so the result matches the input
				// only when that charset is the given encoding.
				encodedString = new String(instr.getBytes(encoding));
			} catch(Exception ex) {
				Debug.debugWrite("TU::GES ex: "+ex);
			}
		}
		return encodedString;
	}
	
	/**
	 * Helper method - splits string using split char, and assumes the string is utf-8
	 * @param str
	 * @param splitChar - char to split with
	 * @return
	 */
	public static String[][] splitString(String str, char splitChar, boolean bUtf8){
		if (bUtf8) {
			return splitString(str, splitChar, DEFAULT_STRING_ENCODING);
		}
		else {
			return splitString(str, splitChar, null);
		}
	}	

	/**
	 * Helper method - splits string into key/value lines using split char,
	 * decoding with the given encoding if any
	 * @param str
	 * @param splitChar - char to split with
	 * @return
	 */
	public static String[][] splitString(String str, char splitChar, String encoding){

		if((str == null) || (str.length() == 0)){
			return null;
		}
		
		int strLen = str.length();
		
		// Each row is {key, value}. The array starts with one row and grows by one row per line
		// end, copying every earlier row.
		String[][] rtn = new String[1][2];
		int subIndex = 0,
		rCount = 0;

		for(int i = 0, strSize = strLen; i < strSize; i++){			
			if(str.charAt(i) ==  splitChar){
				try{
					if (encoding != null && encoding.length() > 0) {
						// getBytes() uses the platform charset, and the bytes are then read back
						// as the given encoding.
						rtn[rCount][0] = new String(str.substring(subIndex,
								i).getBytes(), encoding)
								.trim();
					} else {
						rtn[rCount][0] = str.substring(subIndex, i);
					}
				}catch(Throwable e){
					Debug.debugWrite("TU::SS ex1: "+e);
				}
				subIndex = i + 1;
			}
			else if(str.charAt(i) == '\n' || 
					str.charAt(i) == '\r' ||
					i == strSize -1){
				
				try{
					if (encoding != null && encoding.length() > 0) {
						rtn[rCount][1] = new String(str.substring(subIndex,
								i + 1).getBytes(), encoding)
								.trim();
					} else {
						rtn[rCount][1] = str.substring(subIndex, i + 1);
					}						
				}catch(Throwable e){
					Debug.debugWrite("TU::SS ex2: "+e);
				}
				
				//increase lines
				rCount++;
				subIndex = i + 1;
				
				//break from loop at the last character
				if(i == strSize -1)
					break;
				
				//increase array
				String[][] str2 = new String[rCount + 1][2];
				
				//copy old elements
				for(int j = 0, rSize = rtn.length; j < rSize; j++){
					str2[j][0] = rtn[j][0];
					str2[j][1] = rtn[j][1];
				}
				
				rtn = str2;
			}
		}			

		return rtn;
	}		

	public static String replace(String str, String target, String newString){
		Vector<String> rtn = split(str, target);
		String rtnString = "";

		for(int i = 0, l = rtn.size(); i < l; i++){
			rtnString += rtn.elementAt(i);

			if(rtn.size() > 1 && i < rtn.size() - 1)
				rtnString += newString;
		}		

		if(!join(rtn, target).equals(str))
			rtnString += newString;

		return rtnString;
	}

	
	public static String readUnicodeFile(String filename) {
		return readUnicodeFile(filename, DEFAULT_STRING_ENCODING);
	}

	/**
	 * Description: Reads in a resource file in the given encoding
	 * @param filename - filename to read
	 * @return file contents passed through getEncodedString
	 */
	
	public static String readUnicodeFile(String filename, String encoding) {
		StringBuffer buffer = new StringBuffer();
		int ch;
		InputStreamReader in = null;
		InputStream is = null;

		try {
			// Any failure, including a missing resource, is logged and the text read so far is
			// returned. Empty text comes back as null from getEncodedString.
			if((is = Application.getPlatformProvider().getResource(filename)) == null){
				throw new Exception("File Does Not Exist");
			}
			in = new InputStreamReader(is, encoding);

			while((ch = in.read())> -1){
				buffer.append((char)ch);
			}

		}  catch(Throwable e) {
			Debug.debugWrite("TU::RUF ex: "+e+" Filename: "+filename+ " Encoding: "+encoding);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// no op
			}
		}
		return getEncodedString(buffer.toString(), encoding);
	}//readUnicodeFile()

	/**
	 * Helper method to format a long
	 * @param num
	 * @return
	 */
	public static String formatNumber(long num){
		return ""+num;
	}

	
	/**
	 * Helper method - left pads string
	 * @param num
	 * @param padChar	- char to pad
	 * @param max		- max len
	 * @return
	 */
	public static String leftPad(String num, char padChar, int max){
		String tmp = "";
		while(tmp.length() + num.length() < max){
			tmp += padChar;
		}		

		return tmp + num;
	}
	
	public static int getIpAddressFromString(String ip){
		int rval = 0;
		String tmp = ip;
		int index = -1, rCount = 0;

		for(int i = 0; i < 3; i++){

			index = tmp.indexOf('.');

			if(index == -1)
				throw new IllegalArgumentException("IP address format wrong");

			rCount = Integer.parseInt(tmp.substring(0, index));

			if(rCount < 0 || rCount > 255){
				throw new IllegalArgumentException("IP address format wrong");
			}	

			rval += (rCount << ((3 - i) * 8));
			tmp = tmp.substring(index + 1);			
		}

		rCount = Integer.parseInt(tmp);

		if(rCount < 0 || rCount > 255){
			throw new IllegalArgumentException("IP address format wrong");
		}	

		rval += rCount;

		return rval;
	}

	public static String join(Vector v, String c) {
		if (v.size() == 0)
			return "";
		
		StringBuffer result = new StringBuffer((String)v.elementAt(0));
		for (int i=1; i<v.size(); i++) {
			result.append(c).append((String)v.elementAt(i));
		}
		return result.toString();
	}
	
	
	/**
	 * lowerC goes only before the last element. Example: a, b, c with ", " and " and " gives "a, b
	 * and c".
	 */
	public static String join(Vector v, String c, String lowerC) {
		if (v.size() == 0)
			return "";
		
		StringBuffer result = new StringBuffer((String)v.elementAt(0));
		for (int i=1; i<v.size()-1; i++) {
			result.append(c).append((String)v.elementAt(i));
		}
		if (v.size() >= 2) {
		  result.append(lowerC).append((String)v.elementAt(v.size()-1));
		}
		return result.toString();
	}
}
