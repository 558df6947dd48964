package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Turns the source of an extracted value into the source of a field's value.
 */
public interface DataSourceValueAdapter {

	DataSource adapt(DataSource value);

	/**
	 * The field's value is the whole extracted value.
	 */
	DataSourceValueAdapter WHOLE_VALUE_ADAPTER = new DataSourceValueAdapter() {
		@Override
		public DataSource adapt(DataSource value) {
			return value;
		}

		@Override
		public String toString() {
			return "WHOLE_VALUE";
		}
	};
}
