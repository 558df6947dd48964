package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** The result of applying the rules of an {@link EngineAssignmentConfiguration}: the engines
 * assigned to the load profile and the launches of the cloud engines it asked for.
 */
public class EngineAssignmentRuleResult {
	
	/** @param engine an engine assigned to the load profile */
	public void add(final EngineConfiguration engine) {
		_engines.add(engine);
	}
	
	/** @return the engines assigned to the load profile, apart from the cloud engines launched */
	public List<EngineConfiguration> getEngines() {
		return Collections.unmodifiableList(_engines);
	}
	
	void addLaunch(final ListenableFuture<List<EngineConfigurationResult>> launch) {
		_launches.add(launch);
	}
	
	/** Wait for the launches of cloud engines to complete.
	 * @return The results of the launches, in the order of the datacenters
	 */
	public List<EngineConfigurationResult> getLaunchResults() throws InterruptedException, ExecutionException {
		final List<EngineConfigurationResult> results = new ArrayList<EngineConfigurationResult>();
		for (List<EngineConfigurationResult> launched : Futures.allAsList(_launches).get())
			results.addAll(launched);
		return results;
	}
	
	private final List<EngineConfiguration> _engines = new ArrayList<EngineConfiguration>();
	private final List<ListenableFuture<List<EngineConfigurationResult>>> _launches = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
}
