package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Base of the detectors made from detection rule files: their name
 * ({@code detector.name}) and their maximum confidence ({@code confidence}).
 */
public abstract class CustomDetectorBase implements CustomFieldConfigurationRule {

	protected CustomDetectorBase(Properties props) {
		this(props.getProperty("detector.name", ""), parseConfidence(props.getProperty("confidence")));
	}

	protected CustomDetectorBase(String name, AssignmentConfidence confidence) {
		_name = name;
		_confidence = confidence;
	}

	private static AssignmentConfidence parseConfidence(String value) {
		if (value == null || value.trim().isEmpty()) {
			return AssignmentConfidence.DEFINITE;
		}
		return AssignmentConfidence.valueOf(value.trim());
	}

	@Override
	public String getName() {
		return _name;
	}

	public AssignmentConfidence getMaximumConfidence() {
		return _confidence;
	}

	/**
	 * @return the compiled pattern of the property, or null if it is not set.
	 */
	protected static Pattern optionalPattern(Properties props, String key) {
		String value = props.getProperty(key);
		return value == null ? null : Pattern.compile(value);
	}

	/**
	 * @return the integer value of the property, or -1 if it is not set.
	 */
	protected static int optionalInteger(Properties props, String key) {
		String value = props.getProperty(key);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	/**
	 * @return the value of a required property.
	 * @throws IllegalArgumentException if it is not set.
	 */
	protected static String requiredProperty(Properties props, String key) {
		String value = props.getProperty(key);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("The parameter " + key + " is required");
		}
		return value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + _name + ")";
	}

	private final String _name;
	private final AssignmentConfidence _confidence;
}
