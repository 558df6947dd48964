package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * Checks a response received at replay.
 */
public abstract class HttpValidator implements Actor
{
	/**
	 * Checks a response.
	 * @return why the response is not valid, or <code>null</code> if it is
	 */
	public abstract String validate(HttpResponse response);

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

	@Override
	@Deprecated
	public boolean isPro()
	{
		return false;
	}

	@Override
	public Set<DataSource<Http>> getDependencies()
	{
		return null;
	}

	@Override
	public Actor replaceReferences(DataSourceReplacementContext<Http> references)
	{
		return this;
	}

	/**
	 * @serial
	 */
	private String _tag;

	private static final long serialVersionUID = 1L;
}
