package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A field whose name is generated (it matches a pattern of the dynamically named
 * fields file, one regular expression a line): its name is not looked for in
 * responses, so the pair is left to the detectors of its value.
 */
public class DynamicallyNamedField implements FieldConfigurationDetector {

	DynamicallyNamedField(Pattern name_pattern) {
		_name_pattern = name_pattern;
	}

	/**
	 * Reads the patterns of the file.
	 *
	 * @param graceful_failures true to skip a bad pattern, false to fail on it
	 */
	public static List<DynamicallyNamedField> parseConfiguration(PreferenceFile file, boolean graceful_failures) throws IOException {
		List<DynamicallyNamedField> fields = new ArrayList<DynamicallyNamedField>();
		InputStream in;
		try {
			in = file.openSource();
		} catch (FileNotFoundException ignored) {
			return fields;
		}
		if (in == null) {
			return fields;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				try {
					fields.add(new DynamicallyNamedField(Pattern.compile(line)));
				} catch (PatternSyntaxException pse) {
					if (!graceful_failures) throw pse;
				}
			}
		}
		return fields;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		FieldFacade pair = field.getParent();
		if (pair == null || FieldFacades.lookupNameField(field) != null) return;
		// the name field of a pair with a generated name
		if (pair instanceof com.dalvinia.trainer.playback.fields.NameValueFieldFacade
				&& ((com.dalvinia.trainer.playback.fields.NameValueFieldFacade) pair).getName() == field
				&& _name_pattern.matcher(field.getStringValue()).matches()) {
			collector.addAssignment(IgnoredAssignment.INSTANCE, getMaximumConfidence());
		}
	}

	private final Pattern _name_pattern;
}
