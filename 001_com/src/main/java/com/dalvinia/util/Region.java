package com.dalvinia.util;

/**
 * A span of a one dimensional coordinate system: it includes the point at its
 * offset and excludes the point at its end, as {@link String#substring(int, int)} does.
 *
 * @see Coordinates1D
 */
public interface Region
{
	int getOffset();

	int getLength();

	/**
	 * @return the exclusive end, offset + length.
	 */
	int getEnd();
}
