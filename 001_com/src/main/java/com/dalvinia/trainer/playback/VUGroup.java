package com.dalvinia.trainer.playback;

import com.dalvinia.filing.FileContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The virtual users that play together (those of a replay, or of a load engine): their
 * threads run in one thread group, they share the content of the files they upload, and they
 * are stopped together.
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
	}

	/**
	 * Asks every user of the group to stop: each ends what it is doing (a think time at once)
	 * and tells its listeners when it has stopped.
	 */
	public void initiateStop()
	{
		List<IVirtualUser> users;
		synchronized(this) {
			_stop_requested = true;
			users = new ArrayList<IVirtualUser>(_users);
			notifyAll();
		}
		for (IVirtualUser user : users) {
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

	/** The threads of the users. */
	public final ThreadGroup _threads;
	private final List<IVirtualUser> _users = new ArrayList<IVirtualUser>();
	private volatile FileContentProvider _file_content_provider;
	private boolean _stop_requested;
}
