package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

/**
 * Parses a text field.
 */
public interface StringParser extends Parser
{
	/**
	 * @param field the field to parse.
	 * @return the parsed field.
	 * @throws ParsingException if the text is not in this parser's format.
	 */
	ParsedStringFieldData parse(StringValueFieldData field) throws ParsingException;
}
