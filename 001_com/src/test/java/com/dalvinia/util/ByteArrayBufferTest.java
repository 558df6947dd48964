package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteArrayBufferTest
{
	@Test
	void cookieHeaderIsWrittenFromASliceOfThePrefixAndSeparatedCookies()
	{
		// as CookieJar.writeCookieHeader(): a slice of the prefix, then the cookies separated by "; "
		byte[] prefix = "\r\nCookie: \r\n".getBytes();
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(prefix, 2, 8);
		buffer.addBytes("id".getBytes());
		buffer.addByte((byte) '=');
		buffer.addBytes("42".getBytes());
		buffer.addByte((byte) ';');
		buffer.addByte((byte) ' ');
		buffer.addBytes("lang".getBytes());

		assertEquals("Cookie: id=42; lang", buffer.toString());
		assertEquals(19, buffer.getDataLength());
	}

	@Test
	void bufferGrowsAndKeepsAllBytesInOrder()
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		byte[] expected = new byte[5000];
		for (int i = 0; i < 1000; i++)
		{
			expected[i] = (byte) i;
			buffer.addByte((byte) i);
		}
		byte[] block = new byte[4000];
		Arrays.fill(block, (byte) 7);
		System.arraycopy(block, 0, expected, 1000, 4000);
		buffer.addBytes(block);

		assertEquals(5000, buffer.getDataLength());
		assertArrayEquals(expected, Arrays.copyOf(buffer.peekByteArray(), buffer.getDataLength()));
	}

	@Test
	void wrappedArrayIsCopiedWhenTheBufferGrowsPastIt()
	{
		byte[] wrapped = "abc".getBytes();
		ByteArrayBuffer buffer = new ByteArrayBuffer(wrapped, 2);
		buffer.addBytes("XY".getBytes());

		assertEquals("abXY", buffer.toString());
		assertArrayEquals("abc".getBytes(), wrapped);
	}

	@Test
	void readBytesAppendsTheRemainingBytesAndLeavesTheBuffersPositions()
	{
		ByteBuffer first = ByteBuffer.wrap("xxname=".getBytes());
		first.position(2);
		ByteBuffer second = ByteBuffer.wrap("value".getBytes());
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.readBytes(new ByteBuffer[] { first, second });

		assertEquals("name=value", buffer.toString());
		assertEquals(2, first.position());
		assertEquals(0, second.position());
	}
}
