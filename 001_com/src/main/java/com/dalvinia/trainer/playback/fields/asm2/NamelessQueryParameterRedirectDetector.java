package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * Finds a query without names (the whole query is the value, as in
 * {@code /page?3fa8b1}) in the Location of an earlier redirect.
 */
public class NamelessQueryParameterRedirectDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

	public static boolean isDetectorType(String detector) {
		return "NamelessQueryParameterRedirectDetector".equals(detector) || "nqprd".equalsIgnoreCase(detector);
	}

	public NamelessQueryParameterRedirectDetector(Properties props) {
		super(props);
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		if (!"QUERY".equals(field.getDisplayName())) return;
		String value = field.getStringValue();
		if (value.isEmpty() || value.contains("=") || source.getResponse() == null) return;
		String location = LOCATION.captureText(source.getResponse());
		if (location == null || !location.trim().endsWith("?" + value)) return;
		for (EncodingMatch em : getMatchOptions(value, value)) {
			collector.addAssignment(new StringDelimitedAssignment(source, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, getName(),
					"?".getBytes(StandardCharsets.ISO_8859_1), null, 1, em, LOCATION),
					getMaximumConfidence());
			return;
		}
	}

	private static final HttpMessageFilter LOCATION = HttpMessageFilters.findFilter("Header(Location)");

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}
}
