package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Properties;

/**
 * Finds field values in the capture groups of a regular expression
 * ({@code search.pattern}) matched in responses.  It is a
 * {@link StickyRegExAssignmentDetector} without sticky groups.
 */
public class RegExAssignmentDetector extends StickyRegExAssignmentDetector {

	public static boolean isDetectorType(String detectortype) {
		return "RegExAssignmentDetector".equals(detectortype) || "read".equalsIgnoreCase(detectortype);
	}

	public RegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context) {
		super(props, context);
	}
}
