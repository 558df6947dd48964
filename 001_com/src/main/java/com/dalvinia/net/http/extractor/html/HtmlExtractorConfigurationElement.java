package com.dalvinia.net.http.extractor.html;

import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;

/**
 * A part of the configuration of an HTML extractor, stored with the test case;
 * it may refer to datasources.
 */
public interface HtmlExtractorConfigurationElement extends Serializable, CanReplaceDatasources<Http>
{
	@Override
	public HtmlExtractorConfigurationElement replaceReferences(DataSourceReplacementContext<Http> references);
}
