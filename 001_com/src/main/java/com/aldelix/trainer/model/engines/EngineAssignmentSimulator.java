package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Simulator for the result of applying an EngineAssignmentConfiguration to an
 * engine configuration. Can be used to query the result of configuration that
 * would have occurred, without actually applying the configuration.
 */
public class EngineAssignmentSimulator extends AbstractEngineConfigurationRequestProxy {
	
	public EngineAssignmentSimulator(final LoadProfile model) {
		super(model);
	}
	
	
	/**
	 * A local configuration sets a flag while any other adds to a counter, so the local engine
	 * counts at most once. Enabling the same non-local configuration twice counts it twice.
	 */
	@Override
	public void enableNewConfiguration(final EngineConfiguration config) {
		if (config instanceof LocalEngineConfiguration)
			_local_engine_state = true;
		else
			_existing_engines_enabled++;
	}
	
	@Override
	public void setConfigurationState(final EngineConfiguration config, final boolean enabled) {
		// Disabling a non-local engine never lowers the count. Only enabling adds to it, and the
		// local engine just takes the given state.
		if (enabled  &&  !(config instanceof LocalEngineConfiguration))
			_existing_engines_enabled++;
		if (config instanceof LocalEngineConfiguration)
			_local_engine_state = enabled;
	}
	
	@Override
	public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(final CloudDatacenter datacenter, final int engines) {
		// Engines are counted even when the datacenter has no configured account. The returned
		// future is already complete and nothing is started.
		_cloud_engines_launched +=  engines;
		// The |= keeps the flag set once any datacenter that has engines lacks a configured
		// account.
		if (engines > 0)
			_is_further_config_required |= null == getCloudAccountMap().getFirstConfiguration(datacenter);
		return Futures.immediateFuture(Collections.singletonList(new EngineConfigurationResult("Launched " + engines + " mock engines in " + datacenter)));
	}

	@Override
	public void setRemainingEngines(Collection<EngineConfiguration> remaining) {
		// The copy keeps later changes to the caller's collection out of the residual list. The
		// counts found here add to any made by earlier calls.
		_remaining_engines = new ArrayList<EngineConfiguration>(remaining);
		// add up existing engines enabled
		for (EngineConfiguration ec : _remaining_engines) {
			if (ec.isEnabled()  &&  !(ec instanceof LocalEngineConfiguration))
				_existing_engines_enabled++;
			// If more than one local configuration is present, the last one decides the state.
			if (ec instanceof LocalEngineConfiguration)
				_local_engine_state = ec.isEnabled();
		}
	}

	/** Retrieve the list of engines that were enabled either already or by the simulation most recently completed via a
	 * call to the {@link #configure(EngineAssignmentConfiguration)} method.
	 * @return The list of residual engines representing the result of applying the
	 * EngineAssignmentConfiguration to the EngineConfiguration 
	 * @throws IllegalStateException If this method is called before the configure() call is complete
	 */
	public List<EngineConfiguration> getResidualEngines() {
		// Stays null until setRemainingEngines has been called.
		if (null == _remaining_engines)
			throw new IllegalStateException("simulation incomplete");
		return Collections.unmodifiableList(_remaining_engines);
	}
	
	/** Get the total number of engines that would be used for testing: existing engines enabled,
	 * new cloud engines launched and the local engine, if enabled.
	 * @return The total number of engines that are enabled or would be enabled and control the number of engines used for testing. 
	 */
	public int getTotalEngines() {
		// Example: 2 existing enabled, 3 launched and the local engine on gives 6.
		return _existing_engines_enabled + _cloud_engines_launched + (_local_engine_state ? 1 : 0);
	}
	
	/** Get the number of new cloud engines that would be launched by the configuration. 
	 * @return The number of new cloud engines that would be launched by the configuration */
	public int getNewCloudEngines() {
		return _cloud_engines_launched;
	}
	
	/** Get the number of existing engines that would be enabled by the configuration
	 * @return The number of existing engines that would be enabled by the configuration
	 */
	public int getExistingEnginesEnabled() {
		return _existing_engines_enabled;
	}
	
	/** Get the resulting state of the local engine 
	 * @return The resulting state of the local engine
	 */
	public boolean getLocalEngineEnabled() {
		return _local_engine_state;
	}

	
	/** Check if further cloud account configuration is required before the configuration can be applied in its entirety.
	 * @return <code>true</code> if one or more cloud accounts will need to be configured before the cloud engines can be
	 * launched. If <code>false</code> then the configuration can be applied without any further interaction with the user.
	 */
	public boolean isFurtherConfigurationRequired() { return _is_further_config_required; }
	
	private int _existing_engines_enabled;
	private int _cloud_engines_launched;
	private List<EngineConfiguration> _remaining_engines;
	private boolean _local_engine_state;
	private boolean _is_further_config_required = false;
	
	private CloudAccountConfigurationMap _cloud_account_map = null;
	
	/**
	 * Loaded on first use and then reused for every later datacenter check.
	 */
	private CloudAccountConfigurationMap getCloudAccountMap() {
		if (null == _cloud_account_map)
			_cloud_account_map = CloudAccountConfigurationMap.loadConfiguredAccounts();
		return _cloud_account_map;
	}
	
	/**
	 * Apply the configuration to this object. If no engines would be used, the local engine is enabled.
	 * 
	 * @param config			The configuration to apply.
	 * @return The result of applying the configuration.
	 */
	@Override
	public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration config) {
		final EngineAssignmentRuleResult result = super.configure(config);
		// This runs after super.configure, so the counts already reflect the applied rules. If
		// nothing would run, the local engine keeps the total at one rather than zero.
		if (getTotalEngines() == 0) {
			setConfigurationState(LocalEngineConfiguration.INSTANCE, true);
			result.add(LocalEngineConfiguration.INSTANCE);
		}
		return result;
	}
}
