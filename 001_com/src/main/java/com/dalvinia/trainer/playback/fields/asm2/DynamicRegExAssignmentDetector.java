package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the value of a named field with a regular expression made for its name:
 * {@code search.pattern} with {@code {name}} replaced by the quoted field name;
 * group 1 holds the value.
 */
public class DynamicRegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public static boolean isDetectorType(String detector) {
		return "DynamicRegExAssignmentDetector".equals(detector) || "dread".equalsIgnoreCase(detector);
	}

	public DynamicRegExAssignmentDetector(Properties props) {
		super(props);
		_template = requiredProperty(props, "search.pattern");
		if (!_template.contains(NAME_PLACEHOLDER)) {
			throw new IllegalArgumentException("search.pattern must contain " + NAME_PLACEHOLDER);
		}
		Pattern.compile(_template.replace(NAME_PLACEHOLDER, "x"));
		String filter = props.getProperty("source-filter");
		_source_filter = filter == null ? HttpMessageFilters.CONTENT : HttpMessageFilters.findFilter(filter);
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		if (FieldFacades.lookupNameField(field) == null || source.getResponse() == null) return;
		String text = _source_filter.captureText(source.getResponse());
		if (text == null) return;
		Pattern pattern = Pattern.compile(_template.replace(NAME_PLACEHOLDER, Pattern.quote(FieldFacades.lookupName(field))));
		Matcher matcher = pattern.matcher(text);
		for (int index = 0; matcher.find(); index++) {
			if (matcher.groupCount() < 1 || matcher.group(1) == null) continue;
			for (EncodingMatch em : getMatchOptions(matcher.group(1), field, source)) {
				collector.addAssignment(new StickyRegExExtractionAssignment(source, pattern, index, 1, em,
						new DataSource[0], new FieldFacade[0], _source_filter, null), getMaximumConfidence());
				return;
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	private static final String NAME_PLACEHOLDER = "{name}";

	private final String _template;
	private final HttpMessageFilter _source_filter;
}
