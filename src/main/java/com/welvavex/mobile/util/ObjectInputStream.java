package com.welvavex.mobile.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the objects written by ObjectOutputStream (see its framing). The caller consumes the type
 * byte before startReadingObject().
 */
public class ObjectInputStream extends DataInputStream {

	private PositionalInputStream pis;
	private int fieldCount;
	private int fieldIndex;
	private byte[] presence;
	private int bodyEnd;

	public ObjectInputStream(PositionalInputStream in) {
		super(in);
		pis = in;
	}

	public void startReadingObject() throws IOException {
		fieldCount = readUnsignedByte();
		presence = new byte[(fieldCount + 7) / 8];
		readFully(presence);
		int length = readInt();
		fieldIndex = 0;
		bodyEnd = pis.getPosition() + length;
	}

	/**
	 * False for every field beyond those written.
	 */
	public boolean nextFieldPresent() {
		if (fieldIndex >= fieldCount) {
			return false;
		}
		boolean present = (presence[fieldIndex / 8] & (1 << (fieldIndex % 8))) != 0;
		fieldIndex++;
		return present;
	}

	/**
	 * Skips what is left unread of the current object; stays put when already at or past its end.
	 */
	public void doneReadingObject() throws IOException {
		int rest = bodyEnd - pis.getPosition();
		if (rest > 0) {
			skipBytes(rest);
		}
		fieldCount = 0;
	}

	/**
	 * The next byte without consuming it, or -1 at the end of the data.
	 */
	public int peek() throws IOException {
		pis.mark(1);
		int b = pis.read();
		pis.reset();
		return b;
	}

	/**
	 * Skips a whole object, type byte included.
	 */
	public void skipObject() throws IOException {
		readByte();
		startReadingObject();
		doneReadingObject();
	}
}
