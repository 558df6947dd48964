package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;

/**
 * Sets the value of one field of a URL-encoded form post (by its name, as
 * written in the body) to the value of a user variable, URL-encoded.
 */
public class FormFieldFilter extends HttpFilter
{
	public FormFieldFilter(String field_name, String variable_name, int priority)
	{
		super(priority);
		if (field_name == null) {
			throw new NullPointerException("field_name");
		}
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_field_name = field_name;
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
		return BODY;
	}

	@Override
	public FilterTarget locate(HttpRequest request) throws InvalidFilterConfiguration
	{
		MessageBody body = request.getBody();
		int[] value = body == null ? null
			: UrlQueryParameterFilter.locateValue(body.peekBytes(), 0, body.getLength(), _field_name);
		if (value == null) {
			throw new InvalidFilterConfiguration("the form has no field " + _field_name);
		}
		return new FilterTarget(this, BODY, value[0], value[1]);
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
		return "Set form field " + _field_name + " to variable " + _variable_name;
	}

	/**
	 * @serial
	 */
	private final String _field_name;

	/**
	 * @serial
	 */
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
