package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An assignment whose value is a capture group of a match of a regular
 * expression in a response; a {@link RegExExtractor} extracts it at replay.
 * The sticky groups of the match are kept with the assignment: assignments
 * bound to other sticky values are different assignments.
 */
class StickyRegExExtractionAssignment extends ExtractionAssignment {

	/**
	 * @param matches the index of the match (0 = first)
	 * @param group the capture group holding the value
	 */
	public StickyRegExExtractionAssignment(
			AssignmentSource source,
			Pattern search_pattern,
			int matches,
			int group,
			EncodableDetectorBase.EncodingMatch decoder,
			DataSource[] stickies_data_sources,
			FieldFacade[] sticky_fields,
			HttpMessageFilter source_filter,
			TranslatableText custom_name) {
		super(source, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, decoder);
		_search_pattern = search_pattern;
		_matches = matches;
		_group = group;
		_stickies = stickies_data_sources != null ? stickies_data_sources.clone() : new DataSource[0];
		_sticky_fields = sticky_fields != null ? sticky_fields.clone() : new FieldFacade[0];
		_source_filter = source_filter;
		_custom_name = custom_name;
	}

	@Override
	protected String getBaseName(AssignmentContext context) {
		if (_custom_name != null) {
			return _custom_name.toString();
		}
		return super.getBaseName(context);
	}

	@Override
	protected HttpExtractor createExtractor(String variable_name) {
		List<List<RegExExtractor.CaptureParameter>> parameters = new ArrayList<List<RegExExtractor.CaptureParameter>>();
		for (int match = 0; match < _matches; match++) {
			parameters.add(null);
		}
		List<RegExExtractor.CaptureParameter> groups = new ArrayList<RegExExtractor.CaptureParameter>(Collections.nCopies(_group + 1, (RegExExtractor.CaptureParameter) null));
		groups.set(_group, new RegExExtractor.CaptureParameter(variable_name));
		parameters.add(groups);
		return new RegExExtractor(_search_pattern, parameters, _encodespec.getDecoder(), _source_filter, null);
	}

	@Override
	protected Object getExtractionKey() {
		return Arrays.asList(_search_pattern.pattern(), _matches, _group, _encodespec.getDecoder(),
				_source_filter.uniqueIdentifier(), Arrays.asList(_stickies));
	}

	private final Pattern _search_pattern;
	private final int _matches;
	private final int _group;
	private final DataSource[] _stickies;
	private final FieldFacade[] _sticky_fields;
	private final HttpMessageFilter _source_filter;
	private final TranslatableText _custom_name;
}
