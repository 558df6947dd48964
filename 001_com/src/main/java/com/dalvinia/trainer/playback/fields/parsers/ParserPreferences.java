package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;

/**
 * The parsing preferences of one transaction, stored with it.
 */
public class ParserPreferences implements Serializable
{
	private static final long serialVersionUID = -5293766924180453260L;

	//------------------------------------------------------------------------------------
	/**
	 * <p>
	 * CTOR - ParserPreferences
	 * </p>
	 */
	public ParserPreferences()
	{
	}

	/**
	 * <p>
	 * CTOR - ParserPreferences
	 * </p>
	 * 
	 * @param copy the preferences to copy.
	 */
	public ParserPreferences(ParserPreferences copy)
	{
		this();
	}
}
