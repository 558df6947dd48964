package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Finds a named value in XML tags: {@code <tag.name name.attribute="NAME" value.attribute="VALUE">}
 * or {@code <tag.name name.attribute="NAME">VALUE</tag.name>}.  Each form is a
 * {@link StickyRegExAssignmentDetector} whose name group must match the field's name.
 */
public final class FindXMLTagByNameAndAttributesDetector {

	private FindXMLTagByNameAndAttributesDetector() {
	}

	public static boolean isDetectorType(String detector) {
		return "FindXMLTagByNameAndAttributesDetector".equals(detector) || "fxtbnaad".equalsIgnoreCase(detector);
	}

	/**
	 * @param value_in_attribute true for the value in an attribute, false for the value as the tag's text
	 */
	public static CustomFieldConfigurationRule makeDetector(boolean value_in_attribute, Properties props, FieldAssignmentDetectorContext context) {
		String tag = Pattern.quote(CustomDetectorBase.requiredProperty(props, "tag.name"));
		String name_attribute = Pattern.quote(props.getProperty("name.attribute", "name"));
		String value_attribute = Pattern.quote(props.getProperty("value.attribute", "value"));
		String search;
		if (value_in_attribute) {
			search = "<" + tag + "\\s[^>]*?" + name_attribute + "=\"([^\"]*)\"[^>]*?\\s" + value_attribute + "=\"([^\"]*)\"";
		} else {
			search = "<" + tag + "\\s[^>]*?" + name_attribute + "=\"([^\"]*)\"[^>]*>([^<]*)</" + tag + ">";
		}
		Properties detector = new Properties();
		for (String key : props.stringPropertyNames()) {
			detector.setProperty(key, props.getProperty(key));
		}
		detector.setProperty("search.pattern", search);
		detector.setProperty("groups.count", "2");
		detector.setProperty("name-must-match", "1");
		return new StickyRegExAssignmentDetector(detector, context);
	}
}
