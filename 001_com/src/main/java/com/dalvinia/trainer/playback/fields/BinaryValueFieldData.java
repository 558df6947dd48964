package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

/**
 * A field whose content is bytes.
 */
public interface BinaryValueFieldData extends FieldData
{
	/**
	 * @return the bytes of the field, read-only, from position to limit.
	 */
	ByteBuffer getValue();

	/**
	 * @return a read-only view of the bytes of the field, starting at position 0, whose
	 *         position and limit the caller may move.
	 */
	ByteBuffer getSliceOfValue();
}
