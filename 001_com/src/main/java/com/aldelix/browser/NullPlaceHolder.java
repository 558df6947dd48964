package com.aldelix.browser;

import java.io.Serializable;

/**
 * The key of a line of a Firefox preferences file that is kept as it is (a comment, or a
 * preference that is not a network one): each is a key of its own, so the lines keep their
 * order and none replaces another.
 */
class NullPlaceHolder implements Serializable
{
	private static final long serialVersionUID = 1L;
}
