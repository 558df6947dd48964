package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The matches of a pattern in the text of one response, found once and read
 * by every field compared with them.
 */
class StickyCachedMatchResult {

	/**
	 * @param sticky the capture groups whose values bind the match
	 * @param region_start where in the text to start, or null for the start
	 */
	StickyCachedMatchResult(Pattern pattern, boolean[] sticky, CharSequence text, Integer region_start) {
		_sticky = sticky;
		if (text == null) {
			return;
		}
		Matcher matcher = pattern.matcher(text);
		if (region_start != null) {
			matcher.region(region_start, text.length());
		}
		while (matcher.find()) {
			String[] groups = new String[matcher.groupCount() + 1];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = matcher.group(i);
			}
			_matches.add(groups);
		}
	}

	boolean isSticky(int group) {
		return group < _sticky.length && _sticky[group];
	}

	int getMatchCount() {
		return _matches.size();
	}

	/**
	 * Moves over the cached matches like a {@link Matcher}.
	 */
	class CachedMatcher {

		boolean find() {
			_index++;
			return _index < _matches.size();
		}

		/**
		 * @return the captured text of the group in the current match, or null.
		 */
		String group(int group) {
			String[] groups = _matches.get(_index);
			return group < groups.length ? groups[group] : null;
		}

		/**
		 * @return the index of the current match (0 = first).
		 */
		int getIndex() {
			return _index;
		}

		private int _index = -1;
	}

	private final boolean[] _sticky;
	private final List<String[]> _matches = new ArrayList<String[]>();
}
