package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;

import java.nio.charset.StandardCharsets;

/**
 * Base class of the filters that set the value of one <code>name=value</code>
 * pair of a URL-encoded list (a query or a form body) to the value of a user
 * variable, URL-encoded.
 */
abstract class AbstractEncodedPairFilter extends HttpFilter
{
	AbstractEncodedPairFilter(String name, String variable_name, int priority)
	{
		super(priority);
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_name = name;
		_variable_name = variable_name;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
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

	/**
	 * @serial
	 */
	protected final String _name;

	/**
	 * @serial
	 */
	protected final String _variable_name;

	private static final long serialVersionUID = 1L;
}
