package com.dalvinia.trainer.playback;

import com.aldelix.trainer.server.VURepeatController;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.http.PlayMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The virtual users that play together (those of a replay, or of a load engine): their
 * threads run in one thread group, they share the content of the files they upload, and they
 * are stopped together. On an engine each user plays its test case again as the repeat
 * controller of its profile entry allows, until the group is stopped.
 */
public class VUGroup
{
	public VUGroup()
	{
		_threads = new ThreadGroup("Virtual users");
	}

	public void setFileContentProvider(FileContentProvider provider)
	{
		_file_content_provider = provider;
	}

	public FileContentProvider getFileContentProvider()
	{
		return _file_content_provider;
	}

	synchronized void addUser(IVirtualUser user)
	{
		_users.add(user);
	}

	synchronized void removeUser(IVirtualUser user)
	{
		_users.remove(user);
		_repeat_controllers.remove(user);
		notifyAll();
	}

	/**
	 * @return the users playing (or waiting to start)
	 */
	public synchronized int size()
	{
		return _users.size();
	}

	/**
	 * @param controllers the repeat controllers of the profile entries, in their order
	 */
	public synchronized void setRepeatControllers(VURepeatController[] controllers)
	{
		_entry_controllers = controllers.clone();
	}

	/**
	 * Lets the user play its test case again as the controller of its entry allows; an entry
	 * without a controller repeats without limit.
	 */
	public synchronized void configureRepeatConroller(IVirtualUser user, int entry_index)
	{
		_repeat_controllers.put(user, entry_index < _entry_controllers.length ? _entry_controllers[entry_index] : UNLIMITED);
	}

	/**
	 * @param played how many times the user has played its test case
	 * @return true if the user plays it again: it has a repeat controller that allows it and the
	 *         group is not stopping
	 */
	synchronized boolean repeat(IVirtualUser user, int played)
	{
		VURepeatController controller = _repeat_controllers.get(user);
		return !_stopping && !_stop_requested && controller != null && controller.repeat(played);
	}

	/**
	 * @return true once the group is stopping: users waiting to start do not
	 */
	synchronized boolean isStopping()
	{
		return _stopping || _stop_requested;
	}

	/**
	 * Sets how far the users play before they pause; paused users go on.
	 */
	public void applyUserContextPlayMode(PlayMode mode)
	{
		for (IVirtualUser user : copyUsers())
		{
			user.getUserContext().setPlayMode(mode);
			user.play();
		}
	}

	/**
	 * Stops the group gracefully: no user starts its test case again (nor starts at all), and
	 * this waits until each has finished the one it plays. Interrupted while waiting, it stops
	 * them at once ({@link #initiateStop()}).
	 */
	public void stop() throws InterruptedException
	{
		synchronized (this)
		{
			_stopping = true;
			notifyAll();
			try
			{
				while (!_users.isEmpty())
					wait();
				return;
			}
			catch (InterruptedException e)
			{
				// stop them at once, below
			}
		}
		initiateStop();
		throw new InterruptedException("VUGroup.stop() - interrupted: the users were stopped at once");
	}

	/**
	 * Asks every user of the group to stop: each ends what it is doing (a think time at once)
	 * and tells its listeners when it has stopped.
	 */
	public void initiateStop()
	{
		synchronized(this) {
			_stop_requested = true;
			notifyAll();
		}
		for (IVirtualUser user : copyUsers()) {
			if (user instanceof VirtualUser)
				((VirtualUser)user).requestStop();
			else
				user.abortThinkTime();
		}
	}

	public synchronized boolean isStopRequested()
	{
		return _stop_requested;
	}

	private synchronized List<IVirtualUser> copyUsers()
	{
		return new ArrayList<IVirtualUser>(_users);
	}

	/** The threads of the users. */
	public final ThreadGroup _threads;
	private final List<IVirtualUser> _users = new ArrayList<IVirtualUser>();
	private final Map<IVirtualUser, VURepeatController> _repeat_controllers = new HashMap<IVirtualUser, VURepeatController>();
	private VURepeatController[] _entry_controllers = new VURepeatController[0];
	private volatile FileContentProvider _file_content_provider;
	private boolean _stop_requested;
	private boolean _stopping;

	private static final VURepeatController UNLIMITED = new VURepeatController(0);
}
