package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where each filter of a transaction applies in its request: per segment (0 =
 * start line, 1 = headers, 2 = body), the targets in the order of their offsets.
 */
public class FilterMap
{
	/**
	 * Locates the filters in the request.
	 * @throws InvalidFilterConfiguration if a filter's target is missing or two targets overlap
	 */
	public FilterMap(HttpRequest request, HttpFilterList filters) throws InvalidFilterConfiguration
	{
		List<List<FilterTarget>> segments = new ArrayList<List<FilterTarget>>();
		for (int i = 0; i < SEGMENTS; i++) {
			segments.add(new ArrayList<FilterTarget>());
		}
		if (filters != null && request != null) {
			for (int i = 0; i < filters.size(); i++) {
				HttpFilter filter = filters.getFilter(i);
				if (filter == null) {
					continue;
				}
				FilterTarget target = filter.locate(request);
				if (target != null) {
					segments.get(target._segment).add(target);
				}
			}
		}
		_targets = new FilterTarget[SEGMENTS][];
		for (int segment = 0; segment < SEGMENTS; segment++) {
			List<FilterTarget> targets = segments.get(segment);
			targets.sort(Comparator.comparingInt((FilterTarget t) -> t._offset).thenComparingInt(t -> t._length));
			for (int i = 1; i < targets.size(); i++) {
				FilterTarget before = targets.get(i - 1);
				FilterTarget after = targets.get(i);
				if (before._offset + before._length > after._offset) {
					throw new InvalidFilterConfiguration("filters " + before._filter + " and " + after._filter
					                                     + " change overlapping bytes of the request");
				}
			}
			_targets[segment] = targets.isEmpty() ? null : targets.toArray(new FilterTarget[targets.size()]);
		}
	}

	/**
	 * Returns the targets in a segment of the request, in the order of their
	 * offsets, or <code>null</code> if no filter applies there.
	 */
	public FilterTarget[] getFilterTargets(int segment)
	{
		if (segment < 0 || segment >= SEGMENTS || _targets[segment] == null) {
			return null;
		}
		return _targets[segment].clone();
	}

	private final FilterTarget[][] _targets;

	private static final int SEGMENTS = 3;
}
