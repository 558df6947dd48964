package com.dalvinia.trainer.playback;

/**
 * The timing of the transaction a virtual user is playing on one connection: when its
 * request started and completed, and when its response started and completed.
 */
public class UrlState implements Cloneable
{
	/**
	 * Starts timing a new transaction.
	 */
	public void reset()
	{
		_request_start_NT = 0;
		_request_end_NT = 0;
		_response_start_NT = 0;
		_response_end_NT = 0;
	}

	public void markRequestStarted()
	{
		reset();
		_request_start_NT = System.nanoTime();
	}

	public void markRequestCompleted()
	{
		_request_end_NT = System.nanoTime();
	}

	public void markResponseStarted()
	{
		_response_start_NT = System.nanoTime();
	}

	public void markResponseCompleted()
	{
		_response_end_NT = System.nanoTime();
	}

	/**
	 * Completes the timing now: the steps not yet marked end now.
	 */
	public void markComplete()
	{
		long now = System.nanoTime();
		if (_request_start_NT == 0)
			_request_start_NT = now;
		if (_request_end_NT == 0)
			_request_end_NT = now;
		if (_response_start_NT == 0)
			_response_start_NT = now;
		if (_response_end_NT == 0)
			_response_end_NT = now;
	}

	public boolean isRequestCompleted()
	{
		return _request_start_NT != 0 && _request_end_NT != 0;
	}

	public boolean isResponseStarted()
	{
		return _request_start_NT != 0 && _response_start_NT != 0;
	}

	public boolean isResponseCompleted()
	{
		return _response_start_NT != 0 && _response_end_NT != 0;
	}

	/**
	 * @return how long sending the request took
	 */
	public int getRequestDurationMs()
	{
		return toMs(_request_end_NT - _request_start_NT);
	}

	/**
	 * @return the time to the first byte of the response, from the start of the request
	 */
	public int getTTFBMs()
	{
		return toMs(_response_start_NT - _request_start_NT);
	}

	/**
	 * @return how long receiving the response took
	 */
	public int getResponseDurationMs()
	{
		return toMs(_response_end_NT - _response_start_NT);
	}

	private static int toMs(long nanos)
	{
		return (int)Math.max(0, nanos / 1000000L);
	}

	@Override
	public UrlState clone()
	{
		try {
			return (UrlState)super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private long _request_start_NT;
	private long _request_end_NT;
	private long _response_start_NT;
	private long _response_end_NT;
}
