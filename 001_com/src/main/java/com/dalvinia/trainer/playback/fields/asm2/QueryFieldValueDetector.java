package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Finds the value of a query parameter (or form field) written as
 * {@code name=value} in an earlier response, such as in a link or a redirect's Location.
 */
public class QueryFieldValueDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public QueryFieldValueDetector() {
		super("Query Field Value", AssignmentConfidence.DEFINITE);
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		String name = FormFieldValueDetector.getParameterName(field);
		String value = field.getStringValue();
		if (name == null || value.isEmpty() || source.getResponse() == null) return;
		HttpMessageFilter filter = HttpMessageFilters.EVERYTHING;
		String text = filter.captureText(source.getResponse());
		if (text == null) return;
		Charset charset = source.getResponse().getContentTextCharset();

		String prefix = name + "=";
		for (int at = text.indexOf(prefix); at >= 0; at = text.indexOf(prefix, at + 1)) {
			if (at > 0 && Character.isLetterOrDigit(text.charAt(at - 1))) continue;
			int start = at + prefix.length();
			int end = start;
			while (end < text.length() && "&\"'<> #;\r\n".indexOf(text.charAt(end)) < 0) end++;
			Collection<EncodingMatch> options = getMatchOptions(text.substring(start, end), field, source);
			if (options.isEmpty()) continue;
			byte[] suffix = end < text.length() ? text.substring(end, end + 1).getBytes(charset) : null;
			int matches = FormFieldValueDetector.countOccurrences(text, prefix, at);
			for (EncodingMatch em : options) {
				collector.addAssignment(new StringDelimitedAssignment(source, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, getName(),
						prefix.getBytes(charset), suffix, matches, em, filter), getMaximumConfidence());
				if (!collector.willAcceptAssignments(getMaximumConfidence())) return;
			}
		}
	}
}
