package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * Parses a binary field.
 */
public interface BinaryParser extends Parser
{
	/**
	 * @param field the field to parse.
	 * @return the parsed field, with its components.
	 * @throws ParsingException if the bytes are not in this parser's format.
	 */
	ParsedBinaryFieldData parse(BinaryValueFieldData field) throws ParsingException;
}
