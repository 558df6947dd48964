package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of values that parameters are taken from during replay: named
 * fields (columns) and rows of values.
 * <p>
 * The lifespan says how long a virtual user keeps the row it took:
 * -1 for its whole life, 0 for a test case iteration, 1 for a web page,
 * 2 for a URL and 3 for a single use. A reusable dataset starts over at
 * its first row when the last one has been used; any other one then runs
 * out of data.
 */
public class DataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the dataset
	 * @param field_names the names of its fields, in column order
	 * @param rows its rows, each holding one value per field
	 * @param lifespan how long a row is kept (-1 to 3, see above)
	 * @param reusable true if the rows may be used again once all have been used
	 * @param sharable true if the virtual users may use the same row at the same time
	 */
	public DataSet(String name, String[] field_names, List<String[]> rows, int lifespan, boolean reusable, boolean sharable) {
		_name = name;
		_field_names = field_names.clone();
		_rows = new ArrayList<String[]>(rows);
		_lifespan = lifespan;
		_reusable = reusable;
		_sharable = sharable;
		_last_modified = System.currentTimeMillis();
	}
	
	public String getName() {
		return _name;
	}
	
	public String[] getFieldNames() {
		return _field_names.clone();
	}
	
	public int getNumberFields() {
		return _field_names.length;
	}
	
	/**
	 * @return the index of the named field, or -1 if the dataset has no such field.
	 */
	public int getFieldIndex(String field) {
		for (int i = 0; i < _field_names.length; i++) {
			if (_field_names[i].equals(field)) {
				return i;
			}
		}
		return -1;
	}
	
	public int getNumberRows() {
		return _rows.size();
	}
	
	/**
	 * @param field the index of the field
	 * @param row the index of the row
	 * @return the value, or null if that row holds no value for the field.
	 */
	public String getValue(int field, int row) {
		String[] values = _rows.get(row);
		return field < values.length ? values[field] : null;
	}
	
	public int getLifespan() {
		return _lifespan;
	}
	
	public boolean isReusable() {
		return _reusable;
	}
	
	public boolean isSharable() {
		return _sharable;
	}
	
	/**
	 * @return when the dataset was last changed (milliseconds since the epoch).
	 */
	public long getLastModified() {
		return _last_modified;
	}
	
	/**
	 * @return the row where the next replay starts when it does not begin at the first row.
	 */
	int getNextRow() {
		return _next_row;
	}
	
	void setNextRow(int row) {
		_next_row = row;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	private final String _name;
	private final String[] _field_names;
	private final List<String[]> _rows;
	private final int _lifespan;
	private final boolean _reusable;
	private final boolean _sharable;
	private final long _last_modified;
	private transient int _next_row;
}
