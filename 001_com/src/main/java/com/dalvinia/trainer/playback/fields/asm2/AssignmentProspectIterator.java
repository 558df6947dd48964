package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Moves over the transactions around a field, looking for the origin of its value.
 * It starts at the transaction holding the field: {@link #previous()} moves to the
 * transaction before it.
 */
public class AssignmentProspectIterator extends TransactionIterator {

	public AssignmentProspectIterator(FieldSource fieldsource) {
		super(fieldsource.getCursor());
		_fieldsource = fieldsource;
	}

	/**
	 * @return the field whose origin is looked for.
	 */
	public FieldSource getFieldSource() {
		return _fieldsource;
	}

	private final FieldSource _fieldsource;
}
