package com.welvavex.mobile.network;

import java.io.IOException;

/**
 * This is not java.io.Serializable; each implementer writes its own byte encoding.
 */
public interface Serializable {
	/**
	 * Serializes an object into a byte array
	 * @param isIncremental whether to serialize incrementally
	 * @return serialized object
	 * @throws IOException 
	 */
	byte[] serialize(boolean isIncremental) throws IOException;
}
