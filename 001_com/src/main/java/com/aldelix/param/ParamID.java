package com.aldelix.param;

import java.io.Serializable;

/**
 * Names a parameter: a field (column) of a dataset.
 */
public class ParamID implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param dataset the name of the dataset
	 * @param field the name of the field in that dataset
	 */
	public ParamID(String dataset, String field) {
		_dataset = dataset;
		_field = field;
	}
	
	public String getDataset() {
		return _dataset;
	}
	
	public String getField() {
		return _field;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParamID)) {
			return false;
		}
		ParamID other = (ParamID) o;
		return _dataset.equals(other._dataset) && _field.equals(other._field);
	}
	
	@Override
	public int hashCode() {
		return _dataset.hashCode() * 31 + _field.hashCode();
	}
	
	@Override
	public String toString() {
		return _dataset + "." + _field;
	}
	
	private final String _dataset;
	private final String _field;
}
