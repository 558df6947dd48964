package com.aldelix.util;

import java.nio.ByteBuffer;

/**
 * Searching in the remaining bytes of byte buffers.
 */
public class ByteBufferUtils
{
	/**
	 * Searches the content, from its position to its limit, for the bytes
	 * remaining in the given buffers, taken one after the other as a single
	 * sequence. When found, the content's position is moved to just after the
	 * match; otherwise it is left unchanged. The buffers searched for are not
	 * changed. An empty sequence is never found.
	 *
	 * @return true if the sequence was found.
	 */
	public static boolean findInContent(ByteBuffer[] find, ByteBuffer content)
	{
		int find_length = 0;
		for (ByteBuffer part : find)
			find_length += part.remaining();
		if (find_length == 0)
			return false;

		int last_start = content.limit() - find_length;
		for (int start = content.position(); start <= last_start; start++)
		{
			if (matchesAt(find, content, start))
			{
				content.position(start + find_length);
				return true;
			}
		}
		return false;
	}

	private static boolean matchesAt(ByteBuffer[] find, ByteBuffer content, int start)
	{
		int index = start;
		for (ByteBuffer part : find)
		{
			for (int i = part.position(); i < part.limit(); i++)
			{
				if (part.get(i) != content.get(index++))
					return false;
			}
		}
		return true;
	}
}
