package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;

/**
 * Selects the data sources made by one author.
 */
public class DerivedAuthorDataSourceSelector {

	public DerivedAuthorDataSourceSelector(DataSourceAuthor author) {
		_author = author;
	}

	public boolean isSelected(DataSource<?> source) {
		return source != null && _author.equals(DataSourceAnalyzer.getAuthor(source));
	}

	private final DataSourceAuthor _author;
}
