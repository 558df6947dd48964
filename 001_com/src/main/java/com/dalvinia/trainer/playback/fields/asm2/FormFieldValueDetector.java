package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the value of a form field (or query parameter) in an input field of
 * the same name in an earlier page, such as a hidden token.
 */
public class FormFieldValueDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public FormFieldValueDetector() {
		super("Form Field Value", AssignmentConfidence.DEFINITE);
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	/**
	 * @return the name of the pair whose value is the field, if it is a form field or query parameter; else null.
	 */
	static String getParameterName(FieldFacade field) {
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) return null;
		FieldFacade pair = field.getParent();
		if (!(pair instanceof NameValueFieldFacade) || pair.getParent() instanceof HeaderSetFacade) return null;
		String name = FieldFacades.lookupName(field);
		return name == null || name.isEmpty() ? null : name;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		String name = getParameterName(field);
		if (name == null || field.getStringValue().isEmpty()) return;
		String text = TextContentConfigurationUtils.getText(source);
		if (text == null) return;
		Charset charset = source.getResponse().getContentTextCharset();

		Matcher input = INPUT_TAG.matcher(text);
		while (input.find()) {
			String tag = input.group();
			Matcher name_attr = NAME_ATTRIBUTE.matcher(tag);
			if (!name_attr.find() || !name.equals(name_attr.group(2))) continue;
			Matcher value_attr = VALUE_ATTRIBUTE.matcher(tag);
			if (!value_attr.find()) continue;
			Collection<EncodingMatch> options = getMatchOptions(value_attr.group(2), field, source);
			if (options.isEmpty()) continue;

			String prefix = tag.substring(0, value_attr.start(2));
			String quote = value_attr.group(1);
			String suffix = quote.isEmpty() ? tag.substring(value_attr.end(2), value_attr.end(2) + 1) : quote;
			int matches = countOccurrences(text, prefix, input.start());
			for (EncodingMatch em : options) {
				collector.addAssignment(new StringDelimitedAssignment(source, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, getName(),
						prefix.getBytes(charset), suffix.getBytes(charset), matches, em, HttpMessageFilters.CONTENT), getMaximumConfidence());
				if (!collector.willAcceptAssignments(getMaximumConfidence())) return;
			}
		}
	}

	/**
	 * @return which occurrence (1 = first) of the string is the one at the position.
	 */
	static int countOccurrences(String text, String s, int position) {
		int count = 0;
		for (int i = text.indexOf(s); i >= 0 && i <= position; i = text.indexOf(s, i + 1)) {
			count++;
		}
		return Math.max(count, 1);
	}

	private static final Pattern INPUT_TAG = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME_ATTRIBUTE = Pattern.compile("\\bname\\s*=\\s*([\"']?)([^\"'\\s>]*)\\1", Pattern.CASE_INSENSITIVE);
	private static final Pattern VALUE_ATTRIBUTE = Pattern.compile("\\bvalue\\s*=\\s*([\"']?)((?<=\")[^\">]*|(?<=')[^'>]*|(?<![\"'])[^\"'\\s>]*?)(?=[\"'>]|\\s|/>)", Pattern.CASE_INSENSITIVE);
}
