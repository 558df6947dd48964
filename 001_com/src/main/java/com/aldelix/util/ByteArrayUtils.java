package com.aldelix.util;

import java.util.Arrays;

/**
 * Searching, comparing and copying regions of byte arrays, such as the raw
 * bytes of HTTP headers and content, without converting them to strings.
 * A region is given by its start index and length. Searches return the index
 * in the whole array, or -1 when nothing is found; a region that reaches past
 * the array is only searched up to the array's end.
 */
public class ByteArrayUtils
{
	public static final byte[] EMPTY_DATA = new byte[0];

	/**
	 * @return true if both arrays are null, or hold the same bytes.
	 */
	public static boolean equals(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	/**
	 * @return true if the array holds the bytes of the string (in the default
	 * charset, as a cookie stores its name), or both are null.
	 */
	public static boolean equals(byte[] bytes, String text)
	{
		if (bytes == null || text == null)
			return bytes == null && text == null;
		return Arrays.equals(bytes, text.getBytes());
	}

	/**
	 * @return true if the region of the source holds exactly the bytes of other.
	 */
	public static boolean equalsSubarray(byte[] source, int start, int length, byte[] other)
	{
		if (other == null || other.length != length || start < 0 || start + length > source.length)
			return false;
		return Arrays.equals(source, start, start + length, other, 0, length);
	}

	/**
	 * @return a hash code of the region, equal for regions holding the same bytes.
	 */
	public static int hashCode(byte[] source, int start, int length)
	{
		int hash = 1;
		for (int i = start; i < start + length; i++)
			hash = 31 * hash + source[i];
		return hash;
	}

	/**
	 * @return true if the source holds the prefix at the start index.
	 */
	public static boolean startsWith(byte[] source, int start, byte[] prefix)
	{
		if (start < 0 || start + prefix.length > source.length)
			return false;
		return Arrays.equals(source, start, start + prefix.length, prefix, 0, prefix.length);
	}

	/**
	 * @return true if the string starts with the prefix bytes (compared with the
	 * string's bytes in the default charset).
	 */
	public static boolean startsWith(String text, byte[] prefix)
	{
		return startsWith(text.getBytes(), 0, prefix);
	}

	/**
	 * Like {@link #startsWith(byte[], int, byte[])}, but ignoring the case of ASCII letters.
	 */
	public static boolean startsWithIgnoreCase(byte[] source, int start, byte[] prefix)
	{
		return regionMatchesIgnoreCase(source, start, prefix, 0, prefix.length);
	}

	/**
	 * @return true if the two regions of the given length hold the same bytes,
	 * ignoring the case of ASCII letters; false if either region reaches past its array.
	 */
	public static boolean regionMatchesIgnoreCase(byte[] a, int a_start, byte[] b, int b_start, int length)
	{
		if (a_start < 0 || b_start < 0 || length < 0 || a_start + length > a.length || b_start + length > b.length)
			return false;
		for (int i = 0; i < length; i++)
		{
			if (toLowerCase(a[a_start + i]) != toLowerCase(b[b_start + i]))
				return false;
		}
		return true;
	}

	/**
	 * @return the index of the first occurrence of the byte in the region, or -1.
	 */
	public static int findChar(byte c, byte[] source, int start, int length)
	{
		int end = Math.min(start + length, source.length);
		for (int i = Math.max(start, 0); i < end; i++)
		{
			if (source[i] == c)
				return i;
		}
		return -1;
	}

	/**
	 * @return the index of the first occurrence of the whole of find inside the
	 * region, or -1.
	 */
	public static int findSubarray(byte[] source, int start, int length, byte[] find)
	{
		int end = Math.min(start + length, source.length) - find.length;
		for (int i = Math.max(start, 0); i <= end; i++)
		{
			if (Arrays.equals(source, i, i + find.length, find, 0, find.length))
				return i;
		}
		return -1;
	}

	/**
	 * @return the bytes of the region; {@link #EMPTY_DATA} for an empty region.
	 */
	public static byte[] getSubArray(byte[] source, int start, int length)
	{
		if (length <= 0)
			return EMPTY_DATA;
		return Arrays.copyOfRange(source, start, start + length);
	}

	/**
	 * @return a new array holding the bytes of the region.
	 */
	public static byte[] copy(byte[] source, int start, int length)
	{
		return Arrays.copyOfRange(source, start, start + length);
	}

	private static byte toLowerCase(byte b)
	{
		return b >= 'A' && b <= 'Z' ? (byte) (b + ('a' - 'A')) : b;
	}
}
