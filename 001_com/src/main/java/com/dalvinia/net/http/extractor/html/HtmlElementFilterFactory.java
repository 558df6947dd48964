/*
 * Declares a factory that builds an HtmlElementFilter from a DataSourceAssembler and, when
 * references are replaced, yields another factory of the same kind.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Creates {@link HtmlElementFilter}s from a {@link DataSourceAssembler}.
 *
 */
public interface HtmlElementFilterFactory
 extends HtmlExtractorConfigurationElement, HtmlElementExtractionValidatorFactory
{
	/**
	 * Declared to throw OutOfDataError, so callers must handle the assembler running out of data.
	 */
	public HtmlElementFilter createFilter(DataSourceAssembler assembler) throws OutOfDataError;

	/**
	 * Narrows the inherited return type, so callers keep a filter factory after replacing
	 * references.
	 */
	@Override
	public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> references);
}
