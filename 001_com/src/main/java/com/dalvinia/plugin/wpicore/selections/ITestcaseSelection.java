package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCase;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection within a test case, or within one of its replays.
 */
public interface ITestcaseSelection extends ISelection {

	/**
	 * @return the test case the selection is in: the root test case, or the replay.
	 */
	HTTPTestCase getRootOrReplayTestcase();

	/**
	 * @return true if the selection is in a replay of the test case.
	 */
	boolean isReplay();
}
