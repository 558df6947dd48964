package com.aldelix.trainer.server;

import java.io.IOException;

/**
 * A call to the operating system failed with an error code (Windows' GetLastError(): 5 is
 * "access denied").
 */
public class CodedSystemException extends IOException
{
	private static final long serialVersionUID = 1L;

	public CodedSystemException(String message, int error_code)
	{
		super(message + " (error " + error_code + ")");
		ERROR_CODE = error_code;
	}

	public final int ERROR_CODE;
}
