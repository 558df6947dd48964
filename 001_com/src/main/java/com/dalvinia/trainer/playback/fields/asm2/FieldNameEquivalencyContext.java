package com.dalvinia.trainer.playback.fields.asm2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Families of field names which name the same value, such as the names one
 * session token goes by in different places.  The rules are lines of the form
 * {@code family=name1,name2,...}; lines starting with # are comments.
 */
public class FieldNameEquivalencyContext {

	/**
	 * A family of equivalent names.
	 */
	public static class Equivalency {

		Equivalency(String family) {
			_family = family;
		}

		public String getFamily() {
			return _family;
		}

		public Set<String> getNames() {
			return Collections.unmodifiableSet(_names);
		}

		public void addName(String name) {
			_names.add(name);
		}

		/**
		 * @return true if the name is one of the family (ignoring case).
		 */
		public boolean contains(String name) {
			for (String n : _names) {
				if (n.equalsIgnoreCase(name)) return true;
			}
			return false;
		}

		private final String _family;
		private final Set<String> _names = new LinkedHashSet<String>();
	}

	/**
	 * @return the family of the name, made (empty) if it was not known.
	 */
	public synchronized Equivalency getEquivalencyFamily(String family) {
		Equivalency equivalency = _families.get(family);
		if (equivalency == null) {
			equivalency = new Equivalency(family);
			_families.put(family, equivalency);
		}
		return equivalency;
	}

	public synchronized void loadRules(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			int equals = line.indexOf('=');
			if (line.isEmpty() || line.startsWith("#") || equals <= 0) continue;
			Equivalency equivalency = getEquivalencyFamily(line.substring(0, equals).trim());
			for (String name : line.substring(equals + 1).split(",")) {
				if (!name.trim().isEmpty()) equivalency.addName(name.trim());
			}
		}
	}

	public synchronized void storeRules(Writer writer) throws IOException {
		for (Equivalency equivalency : _families.values()) {
			writer.write(equivalency.getFamily() + "=" + String.join(",", equivalency.getNames()) + "\n");
		}
	}

	private final Map<String, Equivalency> _families = new TreeMap<String, Equivalency>();
}
