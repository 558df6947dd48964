package com.aldelix.param;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the rows of a set of datasets to the virtual users of a replay
 * or load test, in order, one row at a time.
 */
public class ParameterSetProvider implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hands out the rows of the datasets from their first rows.
	 */
	public ParameterSetProvider(DataSet[] datasets) {
		this(Arrays.asList(datasets), true);
	}
	
	/**
	 * @param datasets the datasets to hand out rows of
	 * @param begin_at_begin true to start at the first row of each dataset, false to go on
	 *        from the row where the last replay of the dataset stopped
	 */
	public ParameterSetProvider(List<DataSet> datasets, boolean begin_at_begin) {
		for (DataSet set : datasets) {
			_datasets.put(set.getName(), set);
			if (begin_at_begin) {
				set.setNextRow(0);
			}
		}
	}
	
	/**
	 * @return a provider of the same datasets that goes on from the rows where this one is,
	 *         without starting them over
	 */
	public ParameterSetProvider createIndependantCopy() {
		return new ParameterSetProvider(new java.util.ArrayList<DataSet>(_datasets.values()), false);
	}
	
	/**
	 * @return the named dataset, or null if this provider has none of that name.
	 */
	DataSet getDataset(String name) {
		return _datasets.get(name);
	}
	
	/**
	 * Takes the next row of the dataset. A reusable dataset starts over at its first
	 * row when all have been taken.
	 * 
	 * @return the index of the row taken
	 * @throws OutOfDataError if the dataset has no row left (or none at all)
	 */
	synchronized int takeRow(DataSet set) throws OutOfDataError {
		int row = set.getNextRow();
		if (row >= set.getNumberRows()) {
			if (!set.isReusable() || set.getNumberRows() == 0) {
				throw new OutOfDataError("dataset " + set.getName() + " is out of data");
			}
			row = 0;
		}
		set.setNextRow(row + 1);
		return row;
	}
	
	private final Map<String, DataSet> _datasets = new HashMap<String, DataSet>();
}
