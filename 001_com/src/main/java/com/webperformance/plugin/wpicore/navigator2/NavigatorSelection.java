package com.webperformance.plugin.wpicore.navigator2;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection in the navigator: the load test results selected in it.
 */
public class NavigatorSelection implements ISelection {

	public NavigatorSelection(Collection<LoadtestResult> results) {
		_results = Collections.unmodifiableList(new ArrayList<LoadtestResult>(results));
	}

	/**
	 * @return the load test results selected, in the navigator's order
	 */
	public List<LoadtestResult> getSelectedLoadtestResults() {
		return _results;
	}

	@Override
	public boolean isEmpty() {
		return _results.isEmpty();
	}

	private final List<LoadtestResult> _results;
}
