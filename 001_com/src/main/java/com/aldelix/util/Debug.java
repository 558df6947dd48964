package com.aldelix.util;

/**
 * The load tester's diagnostic log. Every part of the program writes to {@link #log};
 * until the core plug-in sets the file logger with {@link #setLogger(BaseLogger)},
 * lines go to the console.
 */
public class Debug
{
	public static BaseLogger log = new BaseLogger();

	public static void setLogger(BaseLogger logger)
	{
		log = logger;
	}
}
