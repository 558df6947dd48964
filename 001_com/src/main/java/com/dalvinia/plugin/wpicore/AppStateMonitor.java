package com.dalvinia.plugin.wpicore;

import com.aldelix.trainer.controller.LoadtestController;

/**
 * Tells what the application is busy with.
 */
public class AppStateMonitor
{
	/**
	 * What the application is busy with.
	 */
	public enum AppState
	{
		/** Nothing that the user must wait for */
		IDLE,

		/** A load test runs (or is stopping) */
		LOADTESTING
	}

	public static synchronized AppStateMonitor getInstance()
	{
		if (_instance == null)
			_instance = new AppStateMonitor();
		return _instance;
	}

	private AppStateMonitor()
	{
	}

	public AppState getState()
	{
		int status = LoadtestController.getInstance().getStatus();
		if (status == LoadtestController.STATUS_RUNNING || status == LoadtestController.STATUS_STOPPING)
			return AppState.LOADTESTING;
		return AppState.IDLE;
	}

	private static AppStateMonitor _instance;
}
