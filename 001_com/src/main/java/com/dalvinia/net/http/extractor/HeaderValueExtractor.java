package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Extracts the value of a response header into a user variable.
 */
public class HeaderValueExtractor extends HttpExtractor
{
	/**
	 * @param header_name the name of the header, in any case
	 * @param variable_name the user variable the value is stored in
	 */
	public HeaderValueExtractor(String header_name, String variable_name)
	{
		if (header_name == null) {
			throw new NullPointerException("header_name");
		}
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_header_name = header_name.trim();
		_variable_name = variable_name;
	}

	/**
	 * Returns the header whose value is extracted ({@link HeaderID#CUSTOM} for
	 * a header that is not well known).
	 */
	public HeaderID getHeader()
	{
		return HeaderID.getId(_header_name);
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	/**
	 * Headers arrive before the content: the content is not needed.
	 */
	@Override
	public boolean requiresContent()
	{
		return false;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                        DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
	{
		final HeaderSet headers = response.getHeaders();
		int index = -1;
		for (int i = 0; headers != null && i < headers.getNumberHeaders(); i++) {
			if (_header_name.equalsIgnoreCase(headers.getHeaderName(i))) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			throw new ExtractorSourceNotFoundException("the response has no " + _header_name + " header");
		}
		final int start = headers.getHeaderValueStart(index);
		final int length = headers.getHeaderValueLength(index);
		byte[] value = new byte[length];
		System.arraycopy(headers.peekBytes(), start, value, 0, length);
		user.setUserVariable(_variable_name, value);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Extract " + _variable_name + " from the " + _header_name + " header";
	}

	@Override
	public String toString()
	{
		return "HeaderValueExtractor(" + _header_name + ")";
	}

	/**
	 * @serial
	 */
	private final String _header_name;

	/**
	 * @serial
	 */
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
