package com.dalvinia.analyzer.replay;

import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors a virtual user records while it replays, until it stops.
 */
public class ReplayErrorCapture implements VUEventListener
{
	public ReplayErrorCapture(IVirtualUser user)
	{
		_user = user;
		user.addVUEventListener(this);
	}

	/**
	 * @return the errors recorded so far (a copy)
	 */
	public synchronized List<Error> getErrors()
	{
		return new ArrayList<Error>(_errors);
	}

	public synchronized void errorRecorded(Error error)
	{
		_errors.add(error);
	}

	public void stop()
	{
		_user.removeVUEventListener(this);
	}

	public void started() { }
	public void paused() { }
	public void thinking(boolean thinking) { }
	public void bcStarted() { }
	public void bcEnded(boolean complete) { }
	public void loopStarted() { }
	public void loopEnded(boolean complete) { }
	public void pageStarted(Object id) { }
	public void pageEnded(Object id, boolean complete) { }
	public void connectionInitiated(ChannelConnectionHandler handler) { }
	public void connectionOpened(ChannelConnectionHandler handler) { }
	public void connectionClosed(ChannelConnectionHandler handler, Error error) { }
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) { }
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) { }
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) { }
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) { }
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) { }
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) { }

	private final IVirtualUser _user;
	private final List<Error> _errors = new ArrayList<Error>();
}
