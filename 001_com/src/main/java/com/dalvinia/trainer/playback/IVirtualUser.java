package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

/**
 * A simulated user that plays a test case: over HTTP ({@link VirtualUser}) or in a real browser.
 */
public interface IVirtualUser
{
	/**
	 * Starts playing, or goes on after a pause.
	 */
	void play();

	UserContext getUserContext();

	/**
	 * Sets the context the user plays in; the settings of the context (play mode, think times)
	 * apply from the next step on.
	 */
	void setUserContext(UserContext context);

	/**
	 * Ends the think time the user is waiting, if any, at once.
	 */
	void abortThinkTime();

	boolean isThinking();

	/**
	 * @return the state the user keeps its variables and cookies in; null for a user in a real
	 *         browser, which keeps them itself
	 */
	UserState getUserState();

	/**
	 * @param delay how long (ms) the user waits, once played, before it starts
	 */
	void setStartupDelay(long delay);

	/**
	 * @param archive the log the user writes its session to; null for none
	 */
	void setArchive(ArchivedVU archive);

	void addVUEventListener(VUEventListener listener);

	void removeVUEventListener(VUEventListener listener);
}
