package com.aldelix.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes time-stamped diagnostic lines to the console. Each line names the thread
 * that wrote it, or the object that thread was identified with.
 *
 * @see Debug#log
 */
public class BaseLogger
{
	private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final ThreadLocal<String> _thread_identity = new ThreadLocal<>();

	public void out(String message)
	{
		write(format(message));
	}

	public void out(String message, Throwable t)
	{
		StringBuilder line = new StringBuilder(format(message));
		if (t != null)
		{
			java.io.StringWriter trace = new java.io.StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace.toString().trim());
		}
		write(line.toString());
	}

	public void out(Error error)
	{
		out(error.toString());
	}

	/**
	 * Names the lines the current thread writes after the given object.
	 */
	public void identifyThread(Object identity)
	{
		_thread_identity.set(identity instanceof Class ? ((Class<?>) identity).getSimpleName() : String.valueOf(identity));
	}

	/**
	 * Copies the lines of a text file (e.g. a generated system report) into the log.
	 */
	public void importTextFile(File file)
	{
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				write(line);
		}
		catch (IOException e)
		{
			out("BaseLogger.importTextFile() - unable to read " + file, e);
		}
	}

	/**
	 * Sets the time zone of the time stamps, e.g. to match the controller's log.
	 */
	public void setTimeZone(TimeZone zone)
	{
		synchronized (_format)
		{
			_format.setTimeZone(zone);
		}
	}

	/**
	 * Indents a dump by the given number of tabs.
	 */
	public static void tabOut(int tabs, PrintWriter out)
	{
		for (int i = 0; i < tabs; i++)
			out.print('\t');
	}

	protected String format(String message)
	{
		String stamp;
		synchronized (_format)
		{
			stamp = _format.format(new Date());
		}
		String identity = _thread_identity.get();
		return stamp + " [" + (identity != null ? identity : Thread.currentThread().getName()) + "] " + message;
	}

	protected void write(String line)
	{
		System.out.println(line);
	}
}
