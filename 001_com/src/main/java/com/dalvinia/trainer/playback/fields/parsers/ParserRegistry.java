package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parsers a field facade may use to look into the text of a field.
 */
public class ParserRegistry
{
	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - ParserRegistry
	 * </p>
	 * 
	 * @param parsers the text parsers, in order of preference.
	 */
	public ParserRegistry(List<? extends StringParser> parsers)
	{
		_parsers = Collections.unmodifiableList(new ArrayList<StringParser>(parsers));
	}

	/**
	 * Returns the parsers to try on the given field, in order of preference.
	 * 
	 * @param field the field to parse.
	 * @return the parsers.
	 */
	public List<StringParser> selectParsers(StringFieldFacade field)
	{
		return _parsers;
	}

	private final List<StringParser> _parsers;
}
