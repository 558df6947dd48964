package com.aldelix.util;

/**
 * Searching in object arrays.
 */
public class ArrayUtils
{
	/**
	 * @return the index of the first element equal to the value (or the first
	 * null element, if value is null), or -1 if there is none.
	 */
	public static int indexOf(Object[] array, Object value)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (value == null ? array[i] == null : value.equals(array[i]))
				return i;
		}
		return -1;
	}
}
