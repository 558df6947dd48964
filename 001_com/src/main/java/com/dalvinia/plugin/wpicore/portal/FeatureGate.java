package com.dalvinia.plugin.wpicore.portal;

/**
 * The features that need the Pro tier (a valid license).
 */
public enum FeatureGate
{
	AI_PERFORMANCE_REPORT("AI Performance Report", "writes a performance report of a load test result with the AI Assistant");

	FeatureGate(String name, String description)
	{
		_name = name;
		_description = description;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * @return what the feature does, as the end of a sentence that starts with its name
	 */
	public String getDescription()
	{
		return _description;
	}

	private final String _name;
	private final String _description;
}
