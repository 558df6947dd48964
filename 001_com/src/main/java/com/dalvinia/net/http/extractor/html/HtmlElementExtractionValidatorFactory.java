package com.dalvinia.net.http.extractor.html;

/**
 * A configuration element that also validates the elements an HTML extractor
 * finds.
 */
public interface HtmlElementExtractionValidatorFactory extends HtmlExtractorConfigurationElement
{
}
