package com.aldelix.param;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one virtual user: the values of dataset fields, taken
 * from the rows its {@link ParameterSetProvider} hands out. A row is kept
 * for all fields of its dataset, except for datasets with a single-use
 * lifespan, which give a new row at each use.
 */
public class ParameterProvider {

	public ParameterProvider(ParameterSetProvider provider) {
		_provider = provider;
	}
	
	public ParameterSetProvider getParameterSetProvider() {
		return _provider;
	}
	
	/**
	 * @return the value of the parameter in the row this user holds, encoded in UTF-8
	 *         (an empty value if the row has none for the field)
	 * @throws OutOfDataError if the dataset or its field is unknown, or the dataset is out of rows
	 */
	public synchronized byte[] getValue(ParamID param) throws OutOfDataError {
		DataSet set = _provider.getDataset(param.getDataset());
		if (set == null) {
			throw new OutOfDataError("no dataset named " + param.getDataset());
		}
		int field = set.getFieldIndex(param.getField());
		if (field < 0) {
			throw new OutOfDataError("dataset " + set.getName() + " has no field " + param.getField());
		}
		Integer row = _rows.get(set.getName());
		if (row == null || set.getLifespan() == SINGLE_USE) {
			row = _provider.takeRow(set);
			_rows.put(set.getName(), row);
		}
		String value = set.getValue(field, row);
		return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
	}
	
	private static final int SINGLE_USE = 3;
	
	private final ParameterSetProvider _provider;
	private final Map<String, Integer> _rows = new HashMap<String, Integer>();
}
