package com.dalvinia.trainer.playback.fields.asm2;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * Finds field values between a constant prefix ({@code prefix}) and suffix ({@code suffix}) in responses.
 */
public class StringDelimitedDetector extends DelimitedDetectorBase {

	public static boolean isDetectorType(String detector) {
		return "StringDelimitedDetector".equals(detector) || "sdd".equalsIgnoreCase(detector);
	}

	public StringDelimitedDetector(Properties props) {
		super(props);
		_prefix = requiredProperty(props, "prefix").getBytes(StandardCharsets.UTF_8);
		_suffix = requiredProperty(props, "suffix").getBytes(StandardCharsets.UTF_8);
		_factory = new ConstantDelimitedAssignmentFactory(_prefix, _suffix);
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		findAssignments(fieldsource, source, collector, _prefix, _suffix, _factory);
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	private final byte[] _prefix;
	private final byte[] _suffix;
	private final AssignmentFactory _factory;
}
