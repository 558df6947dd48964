package com.dalvinia.trainer.playback.fields;

/**
 * Helpers to find the names of fields.
 */
public final class FieldFacades {

	private FieldFacades() {
	}

	/**
	 * @return the name field of the pair whose value is the given field, or null if it is not such a value.
	 */
	public static FieldFacade lookupNameField(FieldFacade field) {
		FieldFacade parent = field.getParent();
		if (parent instanceof NameValueFieldFacade && ((NameValueFieldFacade) parent).getValue() == field) {
			return ((NameValueFieldFacade) parent).getName();
		}
		return null;
	}

	/**
	 * @return the name of the pair whose value is the given field, or the field's display name.
	 */
	public static String lookupName(FieldFacade field) {
		FieldFacade namefield = lookupNameField(field);
		if (namefield != null) {
			return namefield.getStringValue();
		}
		return field.getDisplayName();
	}
}
