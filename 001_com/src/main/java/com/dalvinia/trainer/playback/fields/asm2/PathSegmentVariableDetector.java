package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds a segment of a URL path (a field whose parent is the PATH of a URL)
 * that looks generated, written between slashes in an earlier response.
 */
public class PathSegmentVariableDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public PathSegmentVariableDetector() {
		this("Path Segment Variable", AssignmentConfidence.LOOKSLIKE, GENERATED_LOOKING);
	}

	protected PathSegmentVariableDetector(String name, AssignmentConfidence confidence, Pattern segment_pattern) {
		super(name, confidence);
		_segment_pattern = segment_pattern;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		FieldFacade parent = field.getParent();
		if (parent == null || !"PATH".equals(parent.getDisplayName())) return;
		String value = field.getStringValue();
		if (!_segment_pattern.matcher(value).matches()) return;
		String text = TextContentConfigurationUtils.getText(source);
		if (text == null) return;
		Charset charset = source.getResponse().getContentTextCharset();

		String prefix = "/";
		for (int at = text.indexOf(prefix + value); at >= 0; at = text.indexOf(prefix + value, at + 1)) {
			int end = at + 1 + value.length();
			if (end >= text.length() || "/?\"'#".indexOf(text.charAt(end)) < 0) continue;
			Collection<EncodingMatch> options = getMatchOptions(value, field, source);
			int matches = FormFieldValueDetector.countOccurrences(text, prefix, at);
			for (EncodingMatch em : options) {
				collector.addAssignment(new StringDelimitedAssignment(source, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, getName(),
						prefix.getBytes(charset), text.substring(end, end + 1).getBytes(charset), matches, em, HttpMessageFilters.CONTENT),
						getMaximumConfidence());
				if (!collector.willAcceptAssignments(getMaximumConfidence())) return;
			}
		}
	}

	/** mixes letters and digits, at least 8 characters long */
	private static final Pattern GENERATED_LOOKING = Pattern.compile("(?=.*[0-9])(?=.*[A-Za-z])[A-Za-z0-9_-]{8,}");

	private final Pattern _segment_pattern;
}
