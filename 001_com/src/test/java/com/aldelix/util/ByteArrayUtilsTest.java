package com.aldelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ByteArrayUtilsTest
{
	private static final byte[] HEADER = "Set-Cookie: id=42; Path=/app".getBytes();

	@Test
	void findCharGivesTheIndexInTheWholeArrayAndOnlySearchesTheRegion()
	{
		assertEquals(14, ByteArrayUtils.findChar((byte) '=', HEADER, 11, HEADER.length - 11));
		assertEquals(-1, ByteArrayUtils.findChar((byte) '=', HEADER, 11, 3));
		assertEquals(-1, ByteArrayUtils.findChar((byte) ',', HEADER, 0, HEADER.length));
	}

	@Test
	void findSubarrayFindsTheWholeSequenceInsideTheRegion()
	{
		byte[] content = "<b>one</b><b>two</b>".getBytes();
		byte[] prefix = "<b>".getBytes();
		assertEquals(10, ByteArrayUtils.findSubarray(content, 1, content.length - 1, prefix));
		assertEquals(6, ByteArrayUtils.findSubarray(content, 3, content.length - 3, "</b>".getBytes()));
		// the sequence must end inside the region
		assertEquals(-1, ByteArrayUtils.findSubarray(content, 1, 11, prefix));
	}

	@Test
	void startsWithIsFalseWhenThePrefixRunsPastTheArray()
	{
		assertTrue(ByteArrayUtils.startsWith(HEADER, 19, "Path".getBytes()));
		assertFalse(ByteArrayUtils.startsWith(HEADER, 25, "Path".getBytes()));
		assertFalse(ByteArrayUtils.startsWith("Set".getBytes(), 0, "Set-Cookie:".getBytes()));
	}

	@Test
	void caseInsensitiveMatchingIgnoresTheCaseOfLetters()
	{
		byte[] auth = "basic dXNlcjpwYXNz".getBytes();
		assertTrue(ByteArrayUtils.startsWithIgnoreCase(auth, 0, "Basic".getBytes()));
		byte[] host = "www.Example.com".getBytes();
		assertTrue(ByteArrayUtils.regionMatchesIgnoreCase("example.COM".getBytes(), 0, host, 4, 11));
		assertFalse(ByteArrayUtils.regionMatchesIgnoreCase("example.org".getBytes(), 0, host, 4, 11));
	}

	@Test
	void equalsSubarrayComparesTheRegionWithTheWholeOtherArray()
	{
		assertTrue(ByteArrayUtils.equalsSubarray(HEADER, 12, 2, "id".getBytes()));
		assertFalse(ByteArrayUtils.equalsSubarray(HEADER, 12, 2, "i".getBytes()));
		assertFalse(ByteArrayUtils.equalsSubarray(HEADER, 12, 2, null));
	}
}
