package com.aldelix.trainer.model.replay;

import com.aldelix.net.WebPage;

/**
 * No think time: the pages are played one after another (fast replay).
 */
public class NoTTG extends ThinkTimeGenerator
{
	public NoTTG()
	{
		super(null);
	}

	@Override
	public long getThinkTime(WebPage page)
	{
		return 0;
	}

	private static final long serialVersionUID = 1L;
}
