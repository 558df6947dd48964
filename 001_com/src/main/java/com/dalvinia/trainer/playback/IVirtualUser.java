package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserContext;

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

	void addVUEventListener(VUEventListener listener);

	void removeVUEventListener(VUEventListener listener);
}
