package com.welvavex.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welvavex.mobile.util.Base64;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A secure setting keeps its value encrypted by the Encryptor and Base64 encoded. */
@RunWith(RobolectricTestRunner.class)
public class SecureConfigurationSettingTest {

	@Test
	public void valueIsStoredEncryptedAndReadBackPlain() {
		SecureConfigurationSetting password = new SecureConfigurationSetting("testPassword", "", false);
		password.set("s3cret pässwörd");
		assertFalse(password.getStringValue().contains("s3cret"));
		assertEquals("s3cret pässwörd", password.get());
	}

	@Test
	public void storedValueThatDoesNotDecryptReadsAsNull() {
		SecureConfigurationSetting password = new SecureConfigurationSetting("testPassword", "", false);
		// padding where no padding can be
		password.setValue("a===");
		assertNull(password.get());
		// an IV and five bytes: no whole cipher block
		password.setValue(Base64.encode(new byte[21]));
		assertNull(password.get());
	}
}
