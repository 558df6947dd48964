package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;

import java.util.regex.Pattern;

/**
 * Helpers for detectors which look at the text of responses.
 */
final class TextContentConfigurationUtils {

	private TextContentConfigurationUtils() {
	}

	/**
	 * @return true if the Content-Type of the source's response matches the pattern.
	 */
	static boolean doesContentTypeMatch(String pattern, AssignmentSource source) {
		HttpResponse response = source.getResponse();
		if (response == null) {
			return false;
		}
		String type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		return type != null && Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(type).matches();
	}

	/**
	 * @return the text of the response body, or null if it has none.
	 */
	static String getText(AssignmentSource source) {
		HttpResponse response = source.getResponse();
		if (response == null || response.getContent() == null) {
			return null;
		}
		return response.getTextContent();
	}
}
