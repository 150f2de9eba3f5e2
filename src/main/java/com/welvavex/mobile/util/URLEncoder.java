package com.welvavex.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class URLEncoder {

	public static String encode(String str, String encoding) {
		return encode(str, encoding, false);
	}

	public static String encode(String str, String encoding, boolean keepControlChars) {
		// NUL keeps the modified UTF-8 form C0 80 that writeUTF gave it.
		boolean utf8 = "UTF-8".equalsIgnoreCase(encoding) || "UTF8".equalsIgnoreCase(encoding);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		StringBuffer result = new StringBuffer();
		try {
			// A two-byte length prefix is written followed by the bytes in the requested encoding.
			// An unsupported encoding throws, and null is returned.
			byte[] bytes = str.getBytes(encoding);
			dos.writeShort(bytes.length);
			dos.write(bytes);
		} catch (IOException e) {
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

		// skip the first two bytes
		bis.read();
		bis.read();

		int b;
		b = bis.read();
		while (b >= 0) {
			// When keepControlChars is true, bytes 0x00-0x1F are copied through unescaped.
			if (b == 0 && utf8) {
				appendHex(0xC0, result);
				appendHex(0x80, result);
			} else if (b >= 'a' && b <= 'z' ||
					b >= 'A' && b <= 'Z' ||	
					b >= '0' && b <= '9' ||
					b == '.' ||
					b == '-' ||
					b == '*' ||
					b == '_' ||
					(keepControlChars) && (b >= 0 && b <= 0x1F)
			) {
				result.append((char)b);
			} else if (b == ' ') {
				result.append('+');
			} else {
				appendHex(b, result);
			}
			b = bis.read();
		}
		return result.toString();
	}

	private static void appendHex(int b, StringBuffer result) {
		result.append('%');
		// Pads to two lowercase hex digits, so '/' becomes %2f.
		if (b < 0x10) {
			result.append('0');
		}
		result.append(Integer.toHexString(b));
	}
	
	public static String encode(String str) {
		return encode(str, true);
	}

	public static String encode(String str, boolean keepControlChars) {
		if (str == null) {
			return "";
		}
		return encode(str, "UTF-8", keepControlChars);
	}

	public static String decode(String s, String enc) throws UnsupportedEncodingException {

		if (enc == null) {
			throw new NullPointerException();
		} else if (enc.length() == 0) {
			throw new UnsupportedEncodingException();
		}

		int numChars = s.length();
		StringBuffer sb = new StringBuffer(numChars);
		int i = 0;

		char c;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (i < numChars) {
			c = s.charAt(i);

			if (c == '+') {
				sb.append(' ');
				i++;
			} else if (c == '%') 
			{
				baos.reset();
				// A run of consecutive escapes is collected as one byte sequence so multi-byte
				// characters decode whole. A '%' with fewer than two characters left, or with a
				// non-hex digit, throws IllegalArgumentException.
				do 
				{
					// each escape needs two hex digits
					if (i + 2 >= s.length()) {
						throw new IllegalArgumentException();
					}
					int hi = Character.digit(s.charAt(i + 1), 16);
					int lo = Character.digit(s.charAt(i + 2), 16);
					if (hi == -1 || lo == -1) {
						throw new IllegalArgumentException();
					}
					baos.write((byte) ((hi << 4) + lo));
					i += 3;
				} while ((i < numChars)  &&  (s.charAt(i) == '%'));
				// the decoded bytes are converted with the given encoding
				sb.append(new String(baos.toByteArray(), enc));
			} else {
				sb.append(c);
				i++;
			}
		}

		return sb.toString();
	}

}
