package com.welvavex.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLEncoderTest {

	@Test
	public void encodesRequestParametersAsTheServiceReadsThem() throws Exception {
		String encoded = URLEncoder.encode("Trail A/b é\u20ac~", false);
		// modified UTF-8, lower-case hex, space as '+'
		assertEquals("Trail+A%2fb+%c3%a9%e2%82%ac%7e", encoded);
		assertEquals("Trail A/b é\u20ac~", URLEncoder.decode(encoded, "UTF-8"));
	}

	@Test
	public void keepsUnreservedCharactersAndWritesNulAsModifiedUtf8() {
		assertEquals("az.AZ-09*_", URLEncoder.encode("az.AZ-09*_"));
		assertEquals("%c0%80", URLEncoder.encode("\u0000", "UTF-8"));
		assertEquals("", URLEncoder.encode(null));
	}

	@Test
	public void controlCharactersPassThroughOnlyWhenAsked() {
		assertEquals("a\tb", URLEncoder.encode("a\tb", true));
		assertEquals("a%09b", URLEncoder.encode("a\tb", false));
	}

	@Test(expected = IllegalArgumentException.class)
	public void decodeRejectsATruncatedEscape() throws Exception {
		URLEncoder.decode("abc%4", "UTF-8");
	}
}
