package com.aldelix.trainer.model;

import com.aldelix.param.ParameterSetProvider;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a load test plays: its entries, each the users of one test case, and the browser the
 * users play as unless an entry names one.
 */
public class LoadProfile implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadProfile(String name)
	{
		_name = name;
	}

	/**
	 * Creates a profile of one entry, as a replay plays.
	 * @param name the name of the profile
	 * @param entry its entry
	 * @param provider the datasets the users take their values from
	 */
	public static LoadProfile prepareSingleEntryProfile(String name, LoadProfileEntry entry, ParameterSetProvider provider)
	{
		LoadProfile profile = new LoadProfile(name);
		profile.addEntry(entry);
		profile._parameter_set_provider = provider;
		return profile;
	}

	public String getName()
	{
		return _name;
	}

	public void addEntry(LoadProfileEntry entry)
	{
		_entries.add(entry);
		entry.setProfile(this);
	}

	public List<LoadProfileEntry> getEntries()
	{
		return Collections.unmodifiableList(_entries);
	}

	/**
	 * @return the datasets the users take their values from, or null if not given
	 */
	public ParameterSetProvider getParameterSetProvider()
	{
		return _parameter_set_provider;
	}

	public BrowserSpecification getDefaultBrowserSpec()
	{
		return _default_browser_spec;
	}

	public void setDefaultBrowserSpec(BrowserSpecification spec)
	{
		_default_browser_spec = spec;
	}

	/**
	 * Readies the profile for a test: it must have an entry, and each entry a test case.
	 * @throws IllegalStateException if it does not
	 */
	public void prepareForTest()
	{
		if (_entries.isEmpty())
			throw new IllegalStateException("LoadProfile.prepareForTest() - the profile " + _name + " has no entries");
		for (LoadProfileEntry entry : _entries) {
			if (entry.getTestcase() == null)
				throw new IllegalStateException("LoadProfile.prepareForTest() - an entry of the profile " + _name + " has no test case");
		}
	}

	private final String _name;
	private final List<LoadProfileEntry> _entries = new ArrayList<LoadProfileEntry>();
	private BrowserSpecification _default_browser_spec;
	private transient ParameterSetProvider _parameter_set_provider;
}
