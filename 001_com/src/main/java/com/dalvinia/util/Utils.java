package com.dalvinia.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Static conveniences for objects that may be null.
 */
public class Utils
{
	/**
	 * The line separator of this platform.
	 */
	public static final String EOL = System.lineSeparator();

	/**
	 * @return true if both are null, or they are equal; arrays are equal when
	 * their elements are.
	 */
	public static boolean equal(Object o1, Object o2)
	{
		return Objects.deepEquals(o1, o2);
	}

	/**
	 * @return the hash code of the object, 0 for null; that of an array is made
	 * from its elements, in keeping with {@link #equal(Object, Object)}.
	 */
	public static int lookupHash(Object o)
	{
		if (o == null)
			return 0;
		if (o.getClass().isArray())
			return Arrays.deepHashCode(new Object[] { o });
		return o.hashCode();
	}

	/**
	 * @return the class of the object, or null for null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> lookupClass(Object o)
	{
		return o == null ? null : (Class<T>) o.getClass();
	}
}
