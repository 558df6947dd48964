package com.dalvinia.trainer.playback.fields;

import java.net.URL;
import java.util.Properties;

/**
 * Defaults shared by the detection rule files (DFC files).
 */
public class CustomConfigurationRules {

	/**
	 * @param defaults properties under the defaults, or null.
	 * @return the properties every rule file is read over.
	 */
	public static Properties createDefaultRuleProperties(Properties defaults) {
		Properties props = new Properties(defaults);
		props.setProperty("confidence", "DEFINITE");
		return props;
	}

	/**
	 * @return the name of a rule whose file gives none: the file name without its extension.
	 */
	public static String getDefaultDetectorName(URL source) {
		if (source == null) {
			return "";
		}
		String path = source.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
