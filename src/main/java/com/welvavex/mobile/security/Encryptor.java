/*
 * Encrypts strings and decrypts byte arrays with AES/CBC/PKCS5Padding under one fixed key that all
 * instances share. encryptString lets the cipher pick a fresh IV and returns the IV followed by
 * the cipher text. decrypt splits that same layout, taking the first 16 bytes as the IV, so only
 * data in this layout decrypts.
 */
package com.welvavex.mobile.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the application's own key. Encrypted data is a random 16-byte IV
 * followed by the cipher text.
 */
public class Encryptor {

	private static final byte[] KEY = {
		(byte) 0x20, (byte) 0x94, (byte) 0x5B, (byte) 0xB3, (byte) 0x4a, (byte) 0xcf, (byte) 0xd2, (byte) 0xf7,
		(byte) 0x96, (byte) 0x35, (byte) 0xfa, (byte) 0x27, (byte) 0xc9, (byte) 0x78, (byte) 0x7F, (byte) 0x8f
	};
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");

	public byte[] encryptString(String plainText) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Initialising without an IV makes the cipher generate a random one, so equal strings
		// encrypt differently and the IV has to travel with the data.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// Example: "hello" is 5 UTF-8 bytes, padded to one 16-byte block, so the result is 16 + 16
		// = 32 bytes.
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("Shorter than an IV");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * Reads the plain bytes as UTF-8, the charset encryptString encodes with.
	 */
	public String decryptString(byte[] data) throws GeneralSecurityException {
		return new String(decrypt(data), StandardCharsets.UTF_8);
	}
}
