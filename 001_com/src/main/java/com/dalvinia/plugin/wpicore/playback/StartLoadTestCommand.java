package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Starts a load test of a load profile on the {@link LoadtestController}, as the Start button
 * of the workbench does: {@link #validate()} first checks that the test can run, then
 * {@link #run(boolean)} starts it, only if the load tester is licensed to run load tests, whether
 * validated or not.
 */
public class StartLoadTestCommand
{
	/**
	 * @param window the workbench window the test is started from; null outside the workbench
	 */
	public StartLoadTestCommand(LoadProfile profile, Repository repository, IWorkbenchWindow window)
	{
		_profile = profile;
		_repository = repository;
		_window = window;
	}

	/**
	 * Checks that the test can run: no test is running, the profile has entries and each
	 * entry a test case, and the load tester is licensed to run load tests.
	 *
	 * @return true if the test may start
	 */
	public boolean validate()
	{
		if (LoadtestController.getInstance().getStatus() != LoadtestController.STATUS_IDLE)
		{
			Debug.log.out("StartLoadTestCommand.validate() - a load test is already running");
			return false;
		}
		try
		{
			_profile.prepareForTest();
		}
		catch (IllegalStateException e)
		{
			Debug.log.out("StartLoadTestCommand.validate() - " + e.getMessage());
			return false;
		}
		if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() == null)
		{
			Debug.log.out("StartLoadTestCommand.validate() - no license to run load tests: " + PrivilegeManager.getInstance().getValidationStatus());
			return false;
		}
		return true;
	}

	/**
	 * Starts the test of the profile; its result goes to the repository when the test has ended.
	 *
	 * @param fork true to return as soon as the test started, false to wait until it has ended
	 * @throws IllegalStateException if the license does not allow a load test, a test is running or
	 *             the profile is not ready for a test
	 */
	public void run(boolean fork)
	{
		if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() == null)
			throw new IllegalStateException("The license does not allow a load test: " + PrivilegeManager.getInstance().getValidationStatus().getMessage());
		Debug.log.out("StartLoadTestCommand.run() - starting " + _profile.getName() + (_window == null ? " outside the workbench" : ""));
		LoadtestController controller = LoadtestController.getInstance();
		controller.startTest(_profile, _repository);
		if (fork)
			return;
		try
		{
			controller.waitForIdle(Long.MAX_VALUE);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private final LoadProfile _profile;
	private final Repository _repository;
	private final IWorkbenchWindow _window;
}
