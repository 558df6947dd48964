package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.Duration;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnoses the connections of an engine's users: its listener counts the connections they
 * initiate, open and close (and those closed by an error), and each diagnostic period the
 * counts are written to the log, until the tracker is shut down.
 */
public class ConnectionTracker
{
	public ConnectionTracker(Duration period)
	{
		long ms = Math.max(1, period.toMilliSeconds());
		_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				log();
			}
		}, ms, ms);
	}

	/**
	 * @return the listener to add to each user
	 */
	public VUEventListener getListener()
	{
		return _listener;
	}

	/**
	 * Stops the diagnosis, writing the counts a last time.
	 */
	public void shutdown()
	{
		_timer.cancel();
		log();
	}

	private void log()
	{
		Debug.log.out("ConnectionTracker - connections initiated: " + _initiated + ", opened: " + _opened + ", closed: " + _closed
				+ " (by an error: " + _failed + "), open now: " + (_opened.get() - _closed.get()));
	}

	private final AtomicLong _initiated = new AtomicLong();
	private final AtomicLong _opened = new AtomicLong();
	private final AtomicLong _closed = new AtomicLong();
	private final AtomicLong _failed = new AtomicLong();
	private final Timer _timer = new Timer("ConnectionTracker", true);

	private final VUEventListener _listener = new VUEventListener()
	{
		public void connectionInitiated(ChannelConnectionHandler handler)
		{
			_initiated.incrementAndGet();
		}

		public void connectionOpened(ChannelConnectionHandler handler)
		{
			_opened.incrementAndGet();
		}

		public void connectionClosed(ChannelConnectionHandler handler, Error error)
		{
			_closed.incrementAndGet();
			if (error != null)
				_failed.incrementAndGet();
		}

		public void started() {}
		public void paused() {}
		public void stop() {}
		public void thinking(boolean thinking) {}
		public void bcStarted() {}
		public void bcEnded(boolean complete) {}
		public void loopStarted() {}
		public void loopEnded(boolean complete) {}
		public void pageStarted(Object id) {}
		public void pageEnded(Object id, boolean complete) {}
		public void errorRecorded(Error error) {}
		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {}
	};
}
