package com.aldelix.util;

/**
 * Creates the {@link iSystem} of the operating system the program runs on.
 */
public interface iSystemFactory
{
	/**
	 * @return the system, created by {@link #init()} on first use.
	 */
	iSystem getSystem();

	/**
	 * Creates the system that suits the operating system.
	 */
	void init();
}
