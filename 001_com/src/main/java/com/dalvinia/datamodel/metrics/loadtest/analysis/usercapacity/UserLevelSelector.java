package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.List;

/**
 * Chooses the user levels of a test that its metrics are analysed by.
 */
public interface UserLevelSelector
{
	/**
	 * @return the user levels, fewest users first
	 */
	List<UserLevel> getLevels(LoadtestResult result);
}
