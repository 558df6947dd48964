package com.dalvinia.util.threads;

/**
 * Static conveniences for threads.
 */
public class ThreadUtils
{
	/**
	 * @return the thread group of the load tester's background threads, made on
	 * the first call. Its name tells them apart in tools such as jconsole.
	 */
	public static synchronized ThreadGroup getWpiUtilsGroup()
	{
		if (_wpi_utils_group == null)
			_wpi_utils_group = new ThreadGroup("WpiUtils");
		return _wpi_utils_group;
	}

	private static ThreadGroup _wpi_utils_group;
}
