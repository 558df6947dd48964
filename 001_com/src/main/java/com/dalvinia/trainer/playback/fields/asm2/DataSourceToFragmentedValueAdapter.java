package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The field's value is made of constant parts with the extracted value between each two of them.
 */
class DataSourceToFragmentedValueAdapter implements DataSourceValueAdapter {

	DataSourceToFragmentedValueAdapter(List<byte[]> constants) {
		_constants = constants;
	}

	@Override
	public DataSource adapt(DataSource value) {
		List<DataSource> parts = new ArrayList<DataSource>();
		for (int i = 0; i < _constants.size(); i++) {
			if (i > 0) {
				parts.add(value);
			}
			byte[] constant = _constants.get(i);
			if (constant.length > 0) {
				parts.add(new ByteArrayDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), constant));
			}
		}
		return new ConcatenatingDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), parts);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataSourceToFragmentedValueAdapter)) return false;
		List<byte[]> other = ((DataSourceToFragmentedValueAdapter) o)._constants;
		if (other.size() != _constants.size()) return false;
		for (int i = 0; i < other.size(); i++) {
			if (!Arrays.equals(other.get(i), _constants.get(i))) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return _constants.size();
	}

	private final List<byte[]> _constants;
}
