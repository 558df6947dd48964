package com.dalvinia.trainer.playback.fields.parsers;

/**
 * Parses the content of a field into the fields it is made of.
 */
public interface Parser
{
	/**
	 * @return the name of the format this parser reads.
	 */
	String getName();
}
