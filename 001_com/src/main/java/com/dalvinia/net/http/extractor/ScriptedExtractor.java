package com.dalvinia.net.http.extractor;

import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Extracts values with a script: its <code>extract(response, user_state)</code>
 * function returns the value of the extractor's variable, or a map of variable
 * names to values.
 */
public class ScriptedExtractor extends HttpExtractor
{
	/**
	 * @param script the script holding the <code>extract</code> function
	 * @param variable_name the variable a single returned value is stored in
	 * @param requires_body whether the script reads the content of the response
	 */
	public ScriptedExtractor(ExtractorScript script, String variable_name, boolean requires_body)
	{
		if (script == null) {
			throw new NullPointerException("script");
		}
		_script = script;
		_variable_name = variable_name;
		_requires_body = requires_body;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	@Override
	public boolean requiresContent()
	{
		return _requires_body;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                        DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
	{
		final Object result;
		try {
			result = _script.extract(response, user);
		}
		catch (Exception ex) {
			throw new ExtractorSourceNotFoundException("the script failed: " + ex.getMessage());
		}
		if (result == null) {
			throw new ExtractorSourceNotFoundException("the script returned no value");
		}
		if (result instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					user.setUserVariable(entry.getKey().toString(), toBytes(entry.getValue()));
				}
			}
		}
		else {
			if (_variable_name == null) {
				throw new ExtractorSourceNotFoundException("the script returned a single value but no variable is named");
			}
			user.setUserVariable(_variable_name, toBytes(result));
		}
	}

	private static byte[] toBytes(Object value)
	{
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public CharSequence getDescription()
	{
		return "Extract " + (_variable_name == null ? "variables" : _variable_name) + " with script " + _script;
	}

	@Override
	public String toString()
	{
		return "ScriptedExtractor(" + _variable_name + ")";
	}

	/**
	 * @serial
	 */
	private final ExtractorScript _script;

	/**
	 * @serial
	 */
	private final String _variable_name;

	/**
	 * @serial
	 */
	private final boolean _requires_body;

	private static final long serialVersionUID = 1L;
}
