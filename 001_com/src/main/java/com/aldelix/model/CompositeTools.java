package com.aldelix.model;

import java.util.Enumeration;

/**
 * Operations over a tree of {@link iComposite} elements.
 */
public class CompositeTools
{
	/**
	 * Counts the elements below a composite, down to the given depth: with
	 * depth 1 its children, with depth 2 also their children (e.g. the pages of
	 * a test case and their transactions), and so on.
	 */
	public static int getChildCount(iComposite composite, int depth)
	{
		if (depth <= 0)
			return 0;
		int count = composite.getCompositeSize();
		if (depth > 1)
		{
			for (Enumeration<?> children = composite.getChildren(); children.hasMoreElements(); )
			{
				Object child = children.nextElement();
				if (child instanceof iComposite)
					count += getChildCount((iComposite) child, depth - 1);
			}
		}
		return count;
	}
}
