package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An assignment whose value is found between a constant prefix and suffix; a
 * {@link StringDelimitedExtractor} extracts it at replay.
 */
public class StringDelimitedAssignment extends DelimitedAssignment {

	public StringDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, String name, byte[] prefix, byte[] suffix, int matches, EncodableDetectorBase.EncodingMatch encodespec) {
		this(source, valueadapter, name, prefix, suffix, matches, encodespec, HttpMessageFilters.CONTENT);
	}

	public StringDelimitedAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, String name, byte[] prefix, byte[] suffix, int matches, EncodableDetectorBase.EncodingMatch encodespec, HttpMessageFilter filter) {
		super(source, valueadapter, name, matches, encodespec);
		_prefix = prefix;
		_suffix = suffix;
		_filter = filter;
	}

	@Override
	protected HttpExtractor createExtractor(String variable_name) {
		return new StringDelimitedExtractor(_prefix, _suffix, _matches, _encodespec.getDecoder(), variable_name, _filter);
	}

	@Override
	protected Object getExtractionKey() {
		return Arrays.asList(
				_prefix == null ? "" : new String(_prefix, StandardCharsets.ISO_8859_1),
				_suffix == null ? "" : new String(_suffix, StandardCharsets.ISO_8859_1),
				_matches, _encodespec.getDecoder(), _filter.uniqueIdentifier());
	}

	private final byte[] _prefix;
	private final byte[] _suffix;
	private final HttpMessageFilter _filter;
}
