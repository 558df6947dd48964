package com.dalvinia.net.http.extractor;

import com.aldelix.util.URLDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts values with a regular expression: the groups of chosen matches are
 * stored in user variables.
 * <p>
 * The parameters list, per match (the first match at index 0), the capture
 * parameters of its groups (the whole match at index 0); a <code>null</code>
 * entry captures nothing.
 */
public class RegExExtractor extends DecodingExtractor
{
	/**
	 * @param pattern the expression to search for
	 * @param parameters per match, the variables its groups are stored in
	 * @param decoder decodes the values found
	 * @param filter selects the part of the response searched
	 * @param charset the character set the searched text is decoded with;
	 *   <code>null</code> for the character set of the response
	 */
	public RegExExtractor(Pattern pattern, List<List<CaptureParameter>> parameters, IVariableDecoder decoder,
	                      HttpMessageFilter filter, Charset charset)
	{
		super(decoder, filter);
		if (pattern == null) {
			throw new NullPointerException("pattern");
		}
		_pattern = pattern;
		_parameters = new ArrayList<List<CaptureParameter>>();
		if (parameters != null) {
			for (List<CaptureParameter> match : parameters) {
				_parameters.add(match == null ? null : new ArrayList<CaptureParameter>(match));
			}
		}
		_charset = charset == null ? null : charset.name();
	}

	public Pattern getPattern()
	{
		return _pattern;
	}

	/**
	 * Returns, per match, the capture parameters of its groups.
	 */
	public List<List<CaptureParameter>> getParameters()
	{
		return Collections.unmodifiableList(_parameters);
	}

	@Override
	public Set<String> getUserVariableNames()
	{
		Set<String> names = new LinkedHashSet<String>();
		for (List<CaptureParameter> match : _parameters) {
			if (match != null) {
				for (CaptureParameter param : match) {
					if (param != null) {
						names.add(param.getUserVariableName());
					}
				}
			}
		}
		return names;
	}

	/**
	 * Returns the first variable this extractor sets.
	 */
	@Override
	public String getVariableName()
	{
		Set<String> names = getUserVariableNames();
		return names.isEmpty() ? null : names.iterator().next();
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                        DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
	{
		final Charset charset = _charset != null ? Charset.forName(_charset) : response.getContentTextCharset();
		final String text = new String(captureSource(response), charset);
		final Matcher matcher = _pattern.matcher(text);

		for (int match = 0; match < _parameters.size(); match++) {
			if (!matcher.find()) {
				throw new ExtractorSourceNotFoundException("pattern " + _pattern.pattern() + " matched "
				                                           + match + " time(s) in the " + getHttpMessageFilter()
				                                           + "; match " + (match + 1) + " is needed");
			}
			List<CaptureParameter> params = _parameters.get(match);
			if (params == null) {
				continue;
			}
			for (int group = 0; group < params.size(); group++) {
				CaptureParameter param = params.get(group);
				if (param == null) {
					continue;
				}
				if (group > matcher.groupCount()) {
					throw new ExtractorSourceNotFoundException("pattern " + _pattern.pattern() + " has no group "
					                                           + group + " for variable " + param.getUserVariableName());
				}
				String found = matcher.group(group);
				byte[] bytes = found == null ? new byte[0] : found.getBytes(charset);
				user.setUserVariable(param.getUserVariableName(), decode(bytes, 0, bytes.length));
			}
		}
	}

	@Override
	public CharSequence getDescription()
	{
		return "Extract " + getUserVariableNames() + " from the " + getHttpMessageFilter()
		       + " with regular expression " + _pattern.pattern();
	}

	@Override
	public String toString()
	{
		return "RegExExtractor(" + _pattern.pattern() + ")";
	}

	/**
	 * The result of comparing two names that may be encoded differently.
	 */
	public enum EquivalencyResult
	{
		/** the names are the same string */
		EQUAL,
		/** the names differ only in their encoding */
		EQUIVALENT,
		/** the names differ */
		DIFFERENT
	}

	/**
	 * Compares a found name with a field name: equal, equivalent (differently
	 * encoded, or both of the equivalency family) or different.
	 *
	 * @param family the family of equivalent names, or null
	 */
	public static EquivalencyResult equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency family, String found, String name)
	{
		if (found == null || name == null) {
			return found == name ? EquivalencyResult.EQUAL : EquivalencyResult.DIFFERENT;
		}
		if (found.equals(name)) {
			return EquivalencyResult.EQUAL;
		}
		if (equalsIgnoreEncoding(found, name)) {
			return EquivalencyResult.EQUIVALENT;
		}
		if (family != null && family.contains(urlDecode(found)) && family.contains(urlDecode(name))) {
			return EquivalencyResult.EQUIVALENT;
		}
		return EquivalencyResult.DIFFERENT;
	}

	/**
	 * Returns whether two values are the same once URL encoding is undone.
	 */
	public static boolean equalsIgnoreEncoding(String a, String b)
	{
		if (a == null || b == null) {
			return a == b;
		}
		if (a.equals(b)) {
			return true;
		}
		return urlDecode(a).equals(urlDecode(b));
	}

	private static String urlDecode(String value)
	{
		byte[] decoded = URLDecoder.INSTANCE.decode(value.getBytes(StandardCharsets.UTF_8));
		return new String(decoded, StandardCharsets.UTF_8);
	}

	/**
	 * The variable one group of a match is stored in.
	 */
	public static class CaptureParameter implements Serializable
	{
		public CaptureParameter(String user_variable_name)
		{
			if (user_variable_name == null) {
				throw new NullPointerException("user_variable_name");
			}
			_user_variable_name = user_variable_name;
		}

		public String getUserVariableName()
		{
			return _user_variable_name;
		}

		@Override
		public String toString()
		{
			return _user_variable_name;
		}

		/**
		 * @serial
		 */
		private final String _user_variable_name;

		private static final long serialVersionUID = 1L;
	}

	/**
	 * @serial
	 */
	private final Pattern _pattern;

	/**
	 * @serial
	 */
	private final ArrayList<List<CaptureParameter>> _parameters;

	/**
	 * @serial the name of the character set of the searched text, or null for the response's own
	 */
	private final String _charset;

	private static final long serialVersionUID = 1L;
}
