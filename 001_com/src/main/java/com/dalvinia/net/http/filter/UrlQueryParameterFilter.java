package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;

import java.nio.charset.StandardCharsets;

/**
 * Sets the value of one query parameter of the URL (by its name, as written in
 * the URL) to the value of a user variable, URL-encoded.
 */
public class UrlQueryParameterFilter extends HttpFilter
{
	public UrlQueryParameterFilter(String parameter_name, String variable_name, int priority)
	{
		super(priority);
		if (parameter_name == null) {
			throw new NullPointerException("parameter_name");
		}
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_parameter_name = parameter_name;
		_variable_name = variable_name;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	@Override
	public int getMessageSegment()
	{
		return START_LINE;
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		RequestLine line = request.getRequestLine();
		byte[] data = line.peekBytes();
		int end = line.getUrlStart() + line.getUrlLength();
		int query = line.getUrlStart();
		while (query < end && data[query] != '?') {
			query++;
		}
		int[] value = locateValue(data, query + 1, end, _parameter_name);
		if (value == null) {
			throw new InvalidFilterConfiguration("the URL has no query parameter " + _parameter_name);
		}
		return new FilterTarget(this, START_LINE, value[0], value[1]);
	}

	/**
	 * Finds the value of the first <code>name=value</code> pair of that name among
	 * the '&amp;'-separated pairs of a region.
	 * @return the offset and length of the value, or <code>null</code> if there is no such pair
	 */
	static int[] locateValue(byte[] data, int start, int end, String name)
	{
		byte[] key = name.getBytes(StandardCharsets.UTF_8);
		int pair = start;
		while (pair < end) {
			int pair_end = pair;
			while (pair_end < end && data[pair_end] != '&') {
				pair_end++;
			}
			int equals = pair + key.length;
			if (equals < pair_end && data[equals] == '=' && regionMatches(data, pair, key)) {
				return new int[] { equals + 1, pair_end - equals - 1 };
			}
			pair = pair_end + 1;
		}
		return null;
	}

	private static boolean regionMatches(byte[] data, int offset, byte[] key)
	{
		for (int i = 0; i < key.length; i++) {
			if (data[offset + i] != key[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public byte[] resolveFilter(HttpRequest request, UserState state, DataSourceAssembler assembler, FilterMap map,
	                            HttpTransaction txn, byte[] original)
		throws OutOfDataError
	{
		return URLEncoder.FORM_URL_ENCODER.encode(state.getVariable(_variable_name));
	}

	@Override
	public DataSource<Http> convertToDataSource(byte[] data, int offset, int length)
	{
		DataSourceInitializer init = DataSourceInitializer.createAutomaticContext();
		return new TransformedDataSource<Http>(init, new UserStateSource<Http>(init, _variable_name),
		                                       URLEncoder.FORM_URL_ENCODER);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Set query parameter " + _parameter_name + " to variable " + _variable_name;
	}

	/**
	 * @serial
	 */
	private final String _parameter_name;

	/**
	 * @serial
	 */
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
