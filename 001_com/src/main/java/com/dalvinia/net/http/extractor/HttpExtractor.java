package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.util.Collections;
import java.util.Set;

/**
 * Pulls values out of a response at replay and stores them in the state of the
 * virtual user, where datasources of later requests find them.
 */
public abstract class HttpExtractor implements Actor
{
	/**
	 * Extracts the values of this extractor from a response.
	 * @param request the request of the response
	 * @param response the response to extract from
	 * @param user the state where extracted values are placed
	 * @param assembler the assembler of the request, or <code>null</code> outside a replay
	 * @throws ExtractorSourceNotFoundException if the response does not hold the value
	 */
	public abstract void extractData(HttpRequest request, HttpResponse response, UserState user,
	                                 DataSourceAssembler assembler)
		throws ExtractorSourceNotFoundException;

	/**
	 * Returns the name of the variable this extractor sets, or <code>null</code> if it sets none.
	 */
	public String getVariableName()
	{
		return null;
	}

	/**
	 * Returns the names of all the user variables this extractor sets.
	 */
	public Set<String> getUserVariableNames()
	{
		String name = getVariableName();
		if (name == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(name);
	}

	/**
	 * Returns whether the extractor needs the content (body) of the response,
	 * or can run as soon as the headers have arrived.
	 */
	public boolean requiresContent()
	{
		return true;
	}

	@Override
	public String getTag()
	{
		return _tag;
	}

	@Override
	public void setTag(String tag)
	{
		_tag = tag;
	}

	/**
	 * @serial
	 */
	private String _tag;

	private static final long serialVersionUID = 1L;
}
