package com.dalvinia.trainer.playback.fields.asm2;

/**
 * An assignment whose value is found between delimiters in a response.
 */
public abstract class DelimitedAssignment extends ExtractionAssignment {

	/**
	 * @param name the name of the detector which found it
	 * @param matches which occurrence of the delimiters holds the value (1 = first)
	 */
	protected DelimitedAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, String name, int matches, EncodableDetectorBase.EncodingMatch encodespec) {
		super(source, valueadapter, encodespec);
		_name = name;
		_matches = matches;
	}

	public String getDetectorName() {
		return _name;
	}

	public int getMatches() {
		return _matches;
	}

	protected final String _name;
	protected final int _matches;
}
