package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

/**
 * Collects a value from each element of a JSON array into numbered variables
 * (<code>base_0</code>, <code>base_1</code>, ...) and stores their number in
 * <code>base_count</code>.
 */
public class JsonArrayCollectorExtractor extends EditableHttpExtractor
{
	/**
	 * @param variable_base_name the base name of the variables
	 * @param json_array_path dot-notation path of the array; <code>null</code> when the document is the array
	 * @param json_field_path dot-notation path of the value in each element; <code>null</code> for the element itself
	 * @param filter selects the part of the response holding the JSON document
	 */
	public JsonArrayCollectorExtractor(String variable_base_name, String json_array_path, String json_field_path,
	                                   HttpMessageFilter filter)
	{
		super(filter);
		if (variable_base_name == null || variable_base_name.isEmpty()) {
			throw new IllegalArgumentException("no variable base name");
		}
		_variable_base_name = variable_base_name;
		_json_array_path = emptyToNull(json_array_path);
		_json_field_path = emptyToNull(json_field_path);
	}

	private static String emptyToNull(String path)
	{
		return path == null || path.trim().isEmpty() ? null : path.trim();
	}

	public String getVariableBaseName()
	{
		return _variable_base_name;
	}

	public String getJsonArrayPath()
	{
		return _json_array_path;
	}

	public String getJsonFieldPath()
	{
		return _json_field_path;
	}

	/**
	 * Returns the count variable, the one name known before the extraction.
	 */
	@Override
	public String getVariableName()
	{
		return _variable_base_name + COUNT_SUFFIX;
	}

	@Override
	public Set<String> getUserVariableNames()
	{
		return Collections.singleton(getVariableName());
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                        DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
	{
		final Charset charset = response.getContentTextCharset();
		final String text = new String(captureSource(response), charset);
		final Object document;
		try {
			document = new JSONTokener(text).nextValue();
		}
		catch (JSONException ex) {
			throw new ExtractorSourceNotFoundException("the " + getHttpMessageFilter() + " is not JSON: " + ex.getMessage());
		}

		Object array = resolve(document, _json_array_path);
		if (!(array instanceof JSONArray)) {
			throw new ExtractorSourceNotFoundException("no JSON array at "
			                                           + (_json_array_path == null ? "the root" : "'" + _json_array_path + "'"));
		}
		JSONArray elements = (JSONArray) array;
		int count = 0;
		for (int i = 0; i < elements.length(); i++) {
			Object value = resolve(elements.opt(i), _json_field_path);
			if (value == null || value == JSONObject.NULL) {
				continue; // the element lacks the field
			}
			user.setUserVariable(_variable_base_name + "_" + count, value.toString().getBytes(charset));
			count++;
		}
		user.setUserVariable(_variable_base_name + COUNT_SUFFIX, Integer.toString(count).getBytes(charset));
	}

	/**
	 * Follows a dot-notation path (names of members, or indexes in arrays).
	 * @return the value found, or <code>null</code>
	 */
	private static Object resolve(Object value, String path)
	{
		if (path == null) {
			return value;
		}
		for (String step : path.split("\\.")) {
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).opt(step);
			}
			else if (value instanceof JSONArray) {
				try {
					value = ((JSONArray) value).opt(Integer.parseInt(step));
				}
				catch (NumberFormatException ex) {
					return null;
				}
			}
			else {
				return null;
			}
		}
		return value;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Collect " + (_json_field_path == null ? "the elements" : "'" + _json_field_path + "' of each element")
		       + " of the JSON array " + (_json_array_path == null ? "at the root" : "'" + _json_array_path + "'")
		       + " into " + _variable_base_name + "_0.." + _variable_base_name + "_N";
	}

	@Override
	public String toString()
	{
		return "JsonArrayCollectorExtractor(" + _variable_base_name + ")";
	}

	/**
	 * @serial
	 */
	private final String _variable_base_name;

	/**
	 * @serial
	 */
	private final String _json_array_path;

	/**
	 * @serial
	 */
	private final String _json_field_path;

	private static final String COUNT_SUFFIX = "_count";
	private static final long serialVersionUID = 1L;
}
