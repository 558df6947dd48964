package com.dalvinia.net.http.extractor.html;

/**
 * Selects the HTML elements an extractor takes its values from; created at
 * replay by an {@link HtmlElementFilterFactory}.
 */
public interface HtmlElementFilter
{
}
