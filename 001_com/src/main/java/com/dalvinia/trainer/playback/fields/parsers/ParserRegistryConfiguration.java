package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.filing.PreferenceFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The text parsers ASM parses field values with: those of the detectors that
 * are parsers too, added by the detector context.
 */
public class ParserRegistryConfiguration {

	/**
	 * @param prefs the folder of the detection rules
	 * @param graceful_failures true to log configuration errors instead of failing
	 */
	public ParserRegistryConfiguration(PreferenceFolder prefs, boolean graceful_failures) {
		_prefs = prefs;
		_graceful_failures = graceful_failures;
	}

	public synchronized void addParser(StringParser parser) {
		_parsers.add(parser);
		_registry = null;
	}

	public synchronized ParserRegistry getParserRegistry() {
		if (_registry == null) {
			_registry = new ParserRegistry(new ArrayList<StringParser>(_parsers));
		}
		return _registry;
	}

	private final PreferenceFolder _prefs;
	private final boolean _graceful_failures;
	private final List<StringParser> _parsers = new ArrayList<StringParser>();
	private ParserRegistry _registry;
}
