package com.aldelix.trainer.controller.engines;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.FileAndConsoleLogger;

import java.io.File;

/**
 * The cloud accounts' log: what is done in the user's cloud accounts (security groups created or
 * opened, engines launched) is written apart from the diagnostic log, so the user can review it.
 */
public class CloudAccounts
{
	/** Writes to the console until {@link #initLogFolder(File)} gives it its folder. */
	public static BaseLogger log = new BaseLogger();

	public static final String LOG_FOLDER_NAME = "cloud-accounts-log";

	/**
	 * Writes the log to the folder {@value #LOG_FOLDER_NAME} in the given folder (the preferences folder).
	 */
	public static void initLogFolder(File folder)
	{
		log = new FileAndConsoleLogger(new File(folder, LOG_FOLDER_NAME));
	}
}
