package com.aldelix.model;

import java.util.Enumeration;

/**
 * An element of a test case's tree that holds other elements, such as a test
 * case holding its pages or a page holding its transactions.
 */
public interface iComposite
{
	/**
	 * @return the elements held directly by this one, in order.
	 */
	Enumeration<?> getChildren();

	/**
	 * @return the number of elements held directly by this one.
	 */
	int getCompositeSize();
}
