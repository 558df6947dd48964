package com.dalvinia.trainer.playback.fields.asm2;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds field values between a prefix matching a pattern ({@code prefix.pattern})
 * and a constant suffix ({@code suffix}) in responses: each text matching the
 * prefix pattern is tried as a constant prefix.
 */
public class VariableDelimitedDetector extends DelimitedDetectorBase {

	public static boolean isDetectorType(String detector) {
		return "VariableDelimitedDetector".equals(detector) || "vdd".equalsIgnoreCase(detector);
	}

	public VariableDelimitedDetector(Properties props) {
		super(props);
		_prefix_pattern = Pattern.compile(requiredProperty(props, "prefix.pattern"));
		_suffix = requiredProperty(props, "suffix").getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		String text = TextContentConfigurationUtils.getText(source);
		if (text == null) return;
		Set<String> prefixes = new LinkedHashSet<String>();
		Matcher matcher = _prefix_pattern.matcher(text);
		while (matcher.find()) {
			if (!matcher.group().isEmpty()) prefixes.add(matcher.group());
		}
		for (String prefix : prefixes) {
			byte[] prefix_bytes = prefix.getBytes(source.getResponse().getContentTextCharset());
			findAssignments(fieldsource, source, collector, prefix_bytes, _suffix, new ConstantDelimitedAssignmentFactory(prefix_bytes, _suffix));
			if (!collector.willAcceptAssignments(getMaximumConfidence())) return;
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	private final Pattern _prefix_pattern;
	private final byte[] _suffix;
}
