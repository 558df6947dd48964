package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The post-processors of a transaction, in the order of their priority classes.
 */
public class TransactionProcessorList extends ActorList<TransactionProcessor>
{
	/**
	 * Adds a processor after those of the same or a lower priority class.
	 */
	public void addProcessor(TransactionProcessor processor)
	{
		if (processor == null) {
			throw new NullPointerException("processor");
		}
		int index = size();
		while (index > 0 && get(index - 1) != null && get(index - 1).getPriorityClass() > processor.getPriorityClass()) {
			index--;
		}
		addActor(index, processor);
	}

	public void removeAll()
	{
		removeAllActors();
	}

	private static final long serialVersionUID = 1L;
}
