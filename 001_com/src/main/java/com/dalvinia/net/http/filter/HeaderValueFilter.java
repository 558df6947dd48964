package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Sets the value of one header (by its index in the request) to the value of a
 * user variable.
 */
public class HeaderValueFilter extends HttpFilter
{
	public HeaderValueFilter(int header_index, String variable_name, int priority)
	{
		super(priority);
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_header_index = header_index;
		_variable_name = variable_name;
	}

	/**
	 * Returns the index of the header in the request.
	 */
	public int getHeaderIndex()
	{
		return _header_index;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	@Override
	public int getMessageSegment()
	{
		return HEADERS;
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		HeaderSet headers = request.getHeaders();
		if (_header_index < 0 || _header_index >= headers.getNumberHeaders()) {
			throw new InvalidFilterConfiguration("the request has no header " + _header_index);
		}
		return new FilterTarget(this, HEADERS, headers.getHeaderValueStart(_header_index),
		                        headers.getHeaderValueLength(_header_index));
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
		throws OutOfDataError
	{
		return state.getVariable(_variable_name);
	}

	@Override
	public DataSource<Http> convertToDataSource(byte[] data, int offset, int length)
	{
		return new UserStateSource<Http>(DataSourceInitializer.createAutomaticContext(), _variable_name);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set header " + _header_index + " to variable " + _variable_name;
	}

	/**
	 * @serial
	 */
	private final int _header_index;

	/**
	 * @serial
	 */
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
