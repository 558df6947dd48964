package com.dalvinia.trainer.playback.fields;

/**
 * A field configuration rule made from a detection rule file (a DFC file) of the user or the bundled set.
 */
public interface CustomFieldConfigurationRule {

	/**
	 * @return the name of the rule, as shown to the user.
	 */
	String getName();
}
