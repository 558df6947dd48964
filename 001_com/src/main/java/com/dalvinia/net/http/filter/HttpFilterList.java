package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * The filters of a transaction, kept in the order of their priorities.
 * Changing the list resets the filter map of its transaction; removing a filter
 * also takes what it wrote out of its request's data source, which was built with it.
 */
public class HttpFilterList extends ActorList<HttpFilter>
{
	public HttpFilterList(HttpTransaction parent)
	{
		_parent = parent;
	}

	/**
	 * Creates a list of the given transaction holding the filters of another list.
	 */
	public HttpFilterList(HttpTransaction parent, HttpFilterList filters)
	{
		this(parent);
		if (filters != null) {
			addFilters(filters);
		}
	}

	/**
	 * Creates a list, of no transaction, holding the filters of another list.
	 */
	public HttpFilterList(HttpFilterList filters)
	{
		this(null, filters);
	}

	/**
	 * Creates a list of no transaction.
	 */
	public static HttpFilterList createParentlessList()
	{
		return new HttpFilterList((HttpTransaction) null);
	}

	/**
	 * Returns the transaction of this list, or <code>null</code>.
	 */
	public HttpTransaction getParent()
	{
		return _parent;
	}

	/**
	 * Adds a filter after the filters of the same or lower priority.
	 */
	public void addFilter(HttpFilter filter)
	{
		if (filter == null) {
			throw new NullPointerException("filter");
		}
		int index = size();
		while (index > 0 && get(index - 1) != null && get(index - 1).getPriority() > filter.getPriority()) {
			index--;
		}
		addActor(index, filter);
		changed();
	}

	/**
	 * Adds every filter of another list.
	 */
	public void addFilters(HttpFilterList filters)
	{
		for (HttpFilter filter : filters) {
			if (filter != null) {
				addFilter(filter);
			}
		}
	}

	public HttpFilter getFilter(int index)
	{
		return get(index);
	}

	public HttpFilter removeFilter(int index)
	{
		HttpFilter removed = removeActor(index);
		removed(removed);
		return removed;
	}

	/**
	 * Removes the given filter (the same object) from the list.
	 * 
	 * @return true if the filter was in the list
	 */
	public boolean removeFilter(HttpFilter filter)
	{
		for (int index = 0; index < size(); index++)
		{
			if (get(index) == filter)
			{
				removeFilter(index);
				return true;
			}
		}
		return false;
	}

	public void removeAllFilters()
	{
		removeAllActors();
		removed(null);
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Returns the filter that sets the value of the header at the given index, or <code>null</code>.
	 */
	public HeaderValueFilter findHeaderValueFilter(int header_index)
	{
		for (HttpFilter filter : this) {
			if (filter instanceof HeaderValueFilter && ((HeaderValueFilter) filter).getHeaderIndex() == header_index) {
				return (HeaderValueFilter) filter;
			}
		}
		return null;
	}

	/**
	 * Returns the filter that gives the header a constant value, or <code>null</code>.
	 */
	public HeaderValueConstantFilter findHeaderValueConstantFilter(HeaderID header)
	{
		for (HttpFilter filter : this) {
			if (filter instanceof HeaderValueConstantFilter
			    && ((HeaderValueConstantFilter) filter).getHeaderID().equals(header)) {
				return (HeaderValueConstantFilter) filter;
			}
		}
		return null;
	}

	private void changed()
	{
		if (_parent != null) {
			_parent.resetFilterMap();
		}
	}

	/**
	 * The sources a removed binding's variable was written with, which the data source took
	 * from the filters when it was built, give way to the recorded content; the rest of the
	 * data source stays. After any other removal the data source is built again.
	 */
	private void removed(HttpFilter filter)
	{
		changed();
		if (_parent == null) {
			return;
		}
		RequestDataSource source = _parent.peekRequestDataSource();
		final String variable = filter == null ? null : filter.getVariableName();
		if (source == null || variable == null) {
			_parent.clearRequestDataSource();
			return;
		}
		_parent.setRequestDataSource((RequestDataSource) source.replaceReferences(new DataSourceReplacementContext<>(
			(orig, context) -> orig instanceof UserStateSource && variable.equals(((UserStateSource<?>) orig).getVariableName())
				&& DataSourceAnalyzer.getAuthor(orig) == AutomatedDataSourceAuthor.Automatic ? null : orig,
			DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED, new DataSourceRemovalContext(_parent.getRequest()))));
	}

	/**
	 * The transaction, set again when the transaction is read.
	 */
	private transient HttpTransaction _parent;

	private static final long serialVersionUID = 1L;
}
