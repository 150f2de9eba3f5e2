package com.welvavex.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Framing: endObject writes each object as its type byte, its field count (one byte), a presence
 * bitmap of (count + 7) / 8 bytes (bit i of byte i / 8 is field i, lowest bit first), the body
 * length (big-endian int) and then the body; bytes written outside startObject/endObject go
 * straight to the output, so child objects follow their parent.
 */
public class ObjectOutputStream extends OutputStream {

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream body;
	private byte type;
	private int fieldCount;
	private byte[] presence;

	public void startObject(byte type) {
		this.type = type;
		body = new ByteArrayOutputStream();
		fieldCount = 0;
		presence = new byte[32];
	}

	public void addField() {
		addField(true);
	}

	public void addField(boolean present) {
		if (present) {
			presence[fieldCount / 8] |= 1 << (fieldCount % 8);
		}
		fieldCount++;
	}

	public void endObject() {
		out.write(type);
		out.write(fieldCount);
		out.write(presence, 0, (fieldCount + 7) / 8);
		int length = body.size();
		out.write(length >>> 24);
		out.write(length >>> 16);
		out.write(length >>> 8);
		out.write(length);
		out.write(body.toByteArray(), 0, length);
		body = null;
	}

	public void write(int b) throws IOException {
		(body != null ? body : out).write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		(body != null ? body : out).write(b, off, len);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
