package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A {@link PathSegmentVariableDetector} for the path segments matching {@code segment.pattern}.
 */
public class DynamicPathSegmentDetector extends PathSegmentVariableDetector implements CustomFieldConfigurationRule {

	public static boolean isDetectorType(String detector) {
		return "DynamicPathSegmentDetector".equals(detector) || "dpsd".equalsIgnoreCase(detector);
	}

	public DynamicPathSegmentDetector(Properties props) {
		super(props.getProperty("detector.name", ""), AssignmentConfidence.DEFINITE,
				Pattern.compile(requiredProperty(props, "segment.pattern")));
	}
}
