package com.dalvinia.trainer.playback.fields.asm2;

/**
 * How sure a detector is that an assignment is where a field's value came from.
 * The constants are declared from the most to the least confident.
 */
public enum AssignmentConfidence {
	/** the field is configured outside of ASM; it is left as it is */
	ExternallyConfigured,
	/** the value was found exactly where the detector expects it */
	DEFINITE,
	/** the value looks like it comes from the source, without proof */
	LOOKSLIKE,
	/** the value was found, but not in every place it is used */
	PARTIAL,
	/** the value is assembled from a fragment found and constant parts */
	Fragmented;

	public boolean isBetterThan(AssignmentConfidence other) {
		return other == null || ordinal() < other.ordinal();
	}

	public boolean isWorseThan(AssignmentConfidence other) {
		return other != null && ordinal() > other.ordinal();
	}

	/**
	 * @return the less confident of the two; null if either is null.
	 */
	public static AssignmentConfidence leastConfidence(AssignmentConfidence a, AssignmentConfidence b) {
		if (a == null || b == null) {
			return null;
		}
		return a.isWorseThan(b) ? a : b;
	}

	/**
	 * @return the more confident of the two, ignoring nulls.
	 */
	public static AssignmentConfidence mostConfidence(AssignmentConfidence a, AssignmentConfidence b) {
		if (a == null) {
			return b;
		}
		return a.isBetterThan(b) ? a : b;
	}
}
