package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds the values of cookies sent in a Cookie header which an earlier response
 * sets outside of Set-Cookie, as {@code name=value} in its content (e.g. by a
 * script).  Only cookies whose names match {@code cookie.name.pattern} (all by
 * default) are considered; the rest of the header stays as recorded.
 */
public class CookieDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public static boolean isDetectorType(String detector) {
		return "CookieAssignmentDetector".equals(detector) || "cad".equalsIgnoreCase(detector);
	}

	public CookieDetector(Properties props) {
		super(props);
		String pattern = props.getProperty("cookie.name.pattern");
		_name_pattern = pattern == null ? null : Pattern.compile(pattern);
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		if (!(field.getParent() != null && field.getParent().getParent() instanceof HeaderSetFacade)) return;
		if (!HeaderID.COOKIE.isMatch(FieldFacades.lookupName(field))) return;
		String text = TextContentConfigurationUtils.getText(source);
		if (text == null) return;
		String header = field.getStringValue();

		int start = 0;
		for (String cookie : header.split(";")) {
			int at = header.indexOf(cookie, start);
			start = at + cookie.length();
			int equals = cookie.indexOf('=');
			if (equals <= 0) continue;
			String name = cookie.substring(0, equals).trim();
			String value = cookie.substring(equals + 1).trim();
			if (value.isEmpty() || (_name_pattern != null && !_name_pattern.matcher(name).matches())) continue;
			String prefix = name + "=";
			int found = text.indexOf(prefix + value);
			if (found < 0) continue;
			int end = found + prefix.length() + value.length();
			int value_start = at + cookie.indexOf(value, equals);
			List<byte[]> constants = new ArrayList<byte[]>();
			constants.add(header.substring(0, value_start).getBytes(StandardCharsets.ISO_8859_1));
			constants.add(header.substring(value_start + value.length()).getBytes(StandardCharsets.ISO_8859_1));
			Collection<EncodingMatch> options = getMatchOptions(value, value);
			for (EncodingMatch em : options) {
				collector.addAssignment(new StringDelimitedAssignment(source, new DataSourceToFragmentedValueAdapter(constants), getName(),
						prefix.getBytes(StandardCharsets.UTF_8),
						end < text.length() ? text.substring(end, end + 1).getBytes(StandardCharsets.UTF_8) : null,
						FormFieldValueDetector.countOccurrences(text, prefix, found), em), getMaximumConfidence());
				return;
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	private final Pattern _name_pattern;
}
