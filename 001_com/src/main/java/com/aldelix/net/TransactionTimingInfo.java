package com.aldelix.net;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * The times measured for a transaction while it is recorded: when the browser made the request,
 * when it was sent on to the server, when the response started and ended. The durations go to the
 * transaction's metrics as they are known.
 */
public class TransactionTimingInfo
{
	public TransactionTimingInfo(HttpTransaction txn)
	{
		_txn = txn;
	}

	/**
	 * @return timing information for a transaction whose times were not measured: it happened now,
	 *         taking no time
	 */
	public static TransactionTimingInfo createTestInfo(HttpTransaction txn)
	{
		TransactionTimingInfo info = new TransactionTimingInfo(txn);
		info.requestInitiated();
		info._request_end_time_ns = info._request_start_time_ns;
		info._response_start_time_ns = info._request_start_time_ns;
		info._end_time = info._start_time;
		return info;
	}

	public HttpTransaction getTransaction()
	{
		return _txn;
	}

	/**
	 * @return the URL of the transaction's request
	 */
	public String getFullURL()
	{
		return _txn.getRequest() == null ? null : _txn.getRequest().getFullURL(_txn.isSecure());
	}

	/**
	 * The browser's request arrived.
	 */
	public void requestInitiated()
	{
		_start_time = System.currentTimeMillis();
		_request_start_time_ns = System.nanoTime();
	}

	/**
	 * The request started to go to the server.
	 */
	public void requestStarted()
	{
		_request_start_time_ns = System.nanoTime();
	}

	/**
	 * The request has been sent.
	 */
	public void requestCompleted()
	{
		_request_end_time_ns = System.nanoTime();
	}

	/**
	 * The first byte of the response arrived.
	 */
	public void responseStarted()
	{
		_response_start_time_ns = System.nanoTime();
		long request_end = _request_end_time_ns > 0 ? _request_end_time_ns : _request_start_time_ns;
		_txn.getMetrics().setTimeToFirstByte(toMillis(_response_start_time_ns - request_end));
	}

	/**
	 * The last byte of the response arrived.
	 */
	public void responseCompleted()
	{
		_end_time = System.currentTimeMillis();
		HttpTransactionMetrics metrics = _txn.getMetrics();
		long response_start = _response_start_time_ns > 0 ? _response_start_time_ns : _request_start_time_ns;
		metrics.setResponseDuration(toMillis(System.nanoTime() - response_start));
	}

	/**
	 * @param created true if a new connection to the server was opened for the request
	 */
	public void setNewConnectionCreatedForRequest(boolean created)
	{
		_new_connection = created;
	}

	public boolean getNewConnectionCreatedForRequest()
	{
		return _new_connection;
	}

	/**
	 * @return when the browser made the request (milliseconds since the epoch)
	 */
	public long getStartTime()
	{
		return _start_time;
	}

	/**
	 * @return when the response ended (milliseconds since the epoch); when it started if it has not ended
	 */
	public long getEndTime()
	{
		return _end_time > 0 ? _end_time : _start_time;
	}

	private static long toMillis(long nanos)
	{
		return Math.max(0, nanos / 1000000L);
	}

	public final HttpTransaction _txn;
	/** when the request started to go to the server, from {@link System#nanoTime()} */
	public long _request_start_time_ns;
	private long _request_end_time_ns;
	private long _response_start_time_ns;
	private long _start_time;
	private long _end_time;
	private boolean _new_connection;
}
