package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;


/**
 * Replaces a region of a request at replay (the legacy model, before request
 * datasources): each filter locates its target in the recorded request and
 * resolves the bytes written in its place.
 */
public abstract class HttpFilter implements Actor
{
	/** Segment of the start line */
	public static final int START_LINE = 0;
	/** Segment of the header lines */
	public static final int HEADERS = 1;
	/** Segment of the body */
	public static final int BODY = 2;

	protected HttpFilter(int priority)
	{
		_priority = priority;
	}

	/**
	 * Returns the priority: filters of lower priority come first in a list.
	 */
	public int getPriority()
	{
		return _priority;
	}

	/**
	 * Returns the segment this filter changes: {@link #START_LINE}, {@link #HEADERS} or {@link #BODY}.
	 */
	public abstract int getMessageSegment();

	/**
	 * Locates the bytes of the request this filter replaces.
	 * @return the target, or <code>null</code> if the filter has nothing to do in the request
	 * @throws InvalidFilterConfiguration if the request lacks what the filter must change
	 */
	public abstract FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration;

	/**
	 * Returns the bytes written in place of the target at replay.
	 * @param request the recorded request
	 * @param state the state of the virtual user
	 * @param assembler the assembler of the request, or <code>null</code>
	 * @param map where the filters of the transaction apply
	 * @param txn the transaction, or <code>null</code>
	 * @param original the recorded bytes of the target, or <code>null</code>
	 * @throws OutOfDataError if a value the filter needs is missing
	 */
	public abstract byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler,
	                                     FilterMap map, HttpTransaction txn, byte[] original)
		throws OutOfDataError;

	/**
	 * Returns the datasource that writes this filter's bytes in the datasource
	 * model of the request.
	 * @param data the recorded bytes of the segment
	 * @param offset the offset of the target in the segment
	 * @param length the length of the target
	 */
	public DataSource<Http> convertToDataSource(byte[] data, int offset, int length)
	{
		byte[] recorded = new byte[length];
		System.arraycopy(data, offset, recorded, 0, length);
		byte[] value;
		try {
			value = resolveFilter(null, null, null, null, null, recorded);
		}
		catch (OutOfDataError | RuntimeException ex) {
			value = recorded;
		}
		return new ByteArrayDataSource<Http>(DataSourceInitializer.createAutomaticContext(), value);
	}

	/**
	 * Returns the name of the user variable this filter writes, or <code>null</code>.
	 */
	public String getVariableName()
	{
		return null;
	}

	/**
	 * Returns the id of the transaction whose response this filter's value
	 * comes from, or 0 if none.
	 */
	public int getPrerequisiteTransactionID()
	{
		return 0;
	}

	@Override
	public String getTag()
	{
		return _tag;
	}

	@Override
	public void setTag(String tag)
	{
		_tag = tag;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}

	/**
	 * @serial
	 */
	private final int _priority;

	/**
	 * @serial
	 */
	private String _tag;

	private static final long serialVersionUID = 1L;
}
