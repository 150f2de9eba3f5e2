package com.welvavex.mobile.util;

import java.io.ByteArrayInputStream;

/**
 * Byte-array input stream that tells its current offset.
 */
public class PositionalInputStream extends ByteArrayInputStream {

	public PositionalInputStream(byte[] buf) {
		super(buf);
	}

	public int getPosition() {
		return pos;
	}
}
