package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The extractors of a transaction, applied to its response in order.
 */
public class HttpExtractorList extends ActorList<HttpExtractor>
{
	public void addExtractor(HttpExtractor extractor)
	{
		if (extractor == null) {
			throw new NullPointerException("extractor");
		}
		addActor(extractor);
	}

	public HttpExtractor getExtractor(int index)
	{
		return get(index);
	}

	public HttpExtractor removeExtractor(int index)
	{
		return removeActor(index);
	}

	public void removeAllExtractors()
	{
		removeAllActors();
	}

	private static final long serialVersionUID = 1L;
}
