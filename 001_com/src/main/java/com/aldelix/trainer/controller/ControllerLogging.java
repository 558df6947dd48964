package com.aldelix.trainer.controller;

import com.aldelix.util.Debug;
import com.dalvinia.util.DetailedError;

/**
 * The controller's log of messages for the user: what it does with the engines (cloud engines
 * launched, retries of the cloud's requests...) while a test is prepared and runs. The messages
 * go to the diagnostic log.
 */
public class ControllerLogging
{
	public static void log(DetailedError message)
	{
		Debug.log.out("ControllerLogging: " + message);
	}
}
