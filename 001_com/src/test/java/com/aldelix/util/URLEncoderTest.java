package com.aldelix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class URLEncoderTest
{
	@Test
	void formEncodingWritesSpacesAsPlusAndOtherMarksAsHex()
	{
		byte[] encoded = URLEncoder.FORM_URL_ENCODER.encode("a b&c=d/é".getBytes(StandardCharsets.UTF_8));
		assertEquals("a+b%26c%3Dd%2F%C3%A9", new String(encoded, StandardCharsets.US_ASCII));
	}

	@Test
	void decoderRestoresWhatEveryGlobalEncoderEncoded()
	{
		byte[] value = "user name+x@mail.com?q=1&r=~%".getBytes(StandardCharsets.UTF_8);
		for (URLEncoder encoder : URLEncoder.getGlobalEncoders())
			assertArrayEquals(value, URLDecoder.INSTANCE.decode(encoder.encode(value)), encoder.getName());
	}

	@Test
	void formEncoderIsRecognizedAsUrlEncoding()
	{
		assertTrue(URLEncoder.isUrlEncoding(URLEncoder.FORM_URL_ENCODER));
	}
}
