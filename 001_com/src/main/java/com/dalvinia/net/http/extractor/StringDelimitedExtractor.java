package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;

/**
 * Extracts the value found between two boundaries: a prefix and a suffix.
 * Without a prefix the value starts at the start of the line holding the
 * suffix; without a suffix it ends at the end of the line.
 */
public class StringDelimitedExtractor extends DecodingExtractor
{
	/**
	 * @param prefix the bytes just before the value, or <code>null</code> for the start of the line
	 * @param suffix the bytes just after the value, or <code>null</code> for the end of the line
	 * @param match_count which occurrence of the prefix to use (1 = first)
	 * @param decoder decodes the value found
	 * @param variable_name the user variable the value is stored in
	 * @param filter selects the part of the response searched
	 */
	public StringDelimitedExtractor(byte[] prefix, byte[] suffix, int match_count, IVariableDecoder decoder,
	                                String variable_name, HttpMessageFilter filter)
	{
		super(decoder, filter);
		if (prefix == null && suffix == null) {
			throw new IllegalArgumentException("a prefix or a suffix is needed");
		}
		if (variable_name == null) {
			throw new NullPointerException("variable_name");
		}
		_prefix = prefix == null || prefix.length == 0 ? null : prefix.clone();
		_suffix = suffix == null || suffix.length == 0 ? null : suffix.clone();
		_match_count = Math.max(1, match_count);
		_variable_name = variable_name;
	}

	/**
	 * Returns the prefix, or <code>null</code> when the value starts at the start of a line.
	 */
	public ByteBuffer getPrefixAnchor()
	{
		return _prefix == null ? null : ByteBuffer.wrap(_prefix).asReadOnlyBuffer();
	}

	/**
	 * Returns the suffix, or <code>null</code> when the value ends at the end of its line.
	 */
	public ByteBuffer getSuffixAnchor()
	{
		return _suffix == null ? null : ByteBuffer.wrap(_suffix).asReadOnlyBuffer();
	}

	/**
	 * Returns which occurrence of the prefix is used (1 = first).
	 */
	public int getMatchCount()
	{
		return _match_count;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                        DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException
	{
		final byte[] content = captureSource(response);
		int start;
		int end;
		if (_prefix != null) {
			int found = -_prefix.length;
			for (int n = 0; n < _match_count; n++) {
				found = ByteArrayUtils.findSubarray(content, found + _prefix.length, content.length, _prefix);
				if (found < 0) {
					throw new ExtractorSourceNotFoundException("prefix '" + new String(_prefix) + "' occurs " + n
					                                           + " time(s) in the " + getHttpMessageFilter()
					                                           + "; occurrence " + _match_count + " is needed");
				}
			}
			start = found + _prefix.length;
			if (_suffix != null) {
				end = ByteArrayUtils.findSubarray(content, start, content.length - start, _suffix);
				if (end < 0) {
					throw new ExtractorSourceNotFoundException("suffix '" + new String(_suffix)
					                                           + "' not found after the prefix in the "
					                                           + getHttpMessageFilter());
				}
			}
			else {
				end = lineEnd(content, start);
				if (end < 0) {
					throw new ExtractorSourceNotFoundException("no end of line (the default suffix) after the prefix in the "
					                                           + getHttpMessageFilter());
				}
			}
		}
		else {
			int found = -_suffix.length;
			for (int n = 0; n < _match_count; n++) {
				found = ByteArrayUtils.findSubarray(content, found + _suffix.length, content.length, _suffix);
				if (found < 0) {
					throw new ExtractorSourceNotFoundException("suffix '" + new String(_suffix) + "' occurs " + n
					                                           + " time(s) in the " + getHttpMessageFilter()
					                                           + "; occurrence " + _match_count + " is needed");
				}
			}
			end = found;
			start = end;
			while (start > 0 && content[start - 1] != '\n' && content[start - 1] != '\r') {
				start--;
			}
		}
		user.setUserVariable(_variable_name, decode(content, start, end - start));
	}

	/**
	 * Returns the index of the first line terminator at or after start, or -1.
	 */
	private static int lineEnd(byte[] content, int start)
	{
		for (int i = start; i < content.length; i++) {
			if (content[i] == '\r' || content[i] == '\n') {
				return i;
			}
		}
		return -1;
	}

	@Override
	public CharSequence getDescription()
	{
		return "Extract " + _variable_name + " from the " + getHttpMessageFilter() + " between "
		       + (_prefix == null ? "the start of the line" : "'" + new String(_prefix) + "'") + " and "
		       + (_suffix == null ? "the end of the line" : "'" + new String(_suffix) + "'")
		       + (_match_count > 1 ? " (occurrence " + _match_count + ")" : "");
	}

	@Override
	public String toString()
	{
		return "StringDelimitedExtractor(" + _variable_name + ")";
	}

	/**
	 * @serial
	 */
	private final byte[] _prefix;

	/**
	 * @serial
	 */
	private final byte[] _suffix;

	/**
	 * @serial
	 */
	private final int _match_count;

	/**
	 * @serial
	 */
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
