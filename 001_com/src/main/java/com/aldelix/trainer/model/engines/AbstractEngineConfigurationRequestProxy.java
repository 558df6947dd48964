package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;

import java.util.Collection;
import java.util.List;

/** Applies the rules of an {@link EngineAssignmentConfiguration} to the engines the controller knows
 * ({@link EngineConfigurationManager}) for a load profile, through requests a subclass carries out on
 * the engines or only counts ({@link EngineAssignmentSimulator}).
 */
public abstract class AbstractEngineConfigurationRequestProxy {
	
	protected AbstractEngineConfigurationRequestProxy(final LoadProfile model) {
		_model = model;
	}
	
	/** Enable an engine that is not enabled yet, so that it takes part in the test.
	 * @param config The engine to enable
	 */
	public abstract void enableNewConfiguration(EngineConfiguration config);
	
	/** Set whether an engine takes part in the test.
	 * @param config The engine
	 * @param enabled <code>true</code> if it takes part in the test
	 */
	public abstract void setConfigurationState(EngineConfiguration config, boolean enabled);
	
	/** Launch new cloud engines in a datacenter, with the first account configured for it.
	 * @param datacenter The datacenter to launch them in
	 * @param engines The number of engines to launch
	 * @return The results of the launch, once it completes
	 */
	public abstract ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter datacenter, int engines);
	
	/** Receive the engines that the rules leave as they are: they keep their current state.
	 * @param remaining The engines left as they are
	 */
	public abstract void setRemainingEngines(Collection<EngineConfiguration> remaining);
	
	/**
	 * Apply the rules of the configuration: the local engine is enabled or disabled as the configuration says;
	 * the existing engines, if used, are all enabled (the enabled ones remain as they are), else disabled. The
	 * profile needs an engine for each {@link EngineAssignmentConfiguration#getUsersPerEngine()} of its users
	 * ({@link LoadProfile#getEstimatedMaxUsers()}); when the engines used are fewer, the missing engines are
	 * launched in the configuration's datacenters, shared evenly among them.
	 * 
	 * @param config			The configuration to apply.
	 * @return The engines assigned to the profile and the launches of new cloud engines.
	 */
	public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration config) {
		final EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
		
		setConfigurationState(LocalEngineConfiguration.INSTANCE, config.isLocalEngineUsed());
		if (config.isLocalEngineUsed()) {
			result.add(LocalEngineConfiguration.INSTANCE);
		}
		
		final List<EngineConfiguration> remaining = EngineConfigurationManager.INSTANCE.getConfigurations();
		remaining.remove(LocalEngineConfiguration.INSTANCE);
		if (config.isExistingEnginesUsed()) {
			for (EngineConfiguration existing : remaining.toArray(new EngineConfiguration[remaining.size()])) {
				if (!existing.isEnabled()) {
					enableNewConfiguration(existing);
					remaining.remove(existing);
				}
				result.add(existing);
			}
		} else {
			for (EngineConfiguration existing : remaining)
				setConfigurationState(existing, false);
			remaining.clear();
		}
		setRemainingEngines(remaining);
		
		final long users = _model.getEstimatedMaxUsers();
		final int needed = (int) ((users + config.getUsersPerEngine() - 1) / config.getUsersPerEngine());
		final List<CloudDatacenter> datacenters = config.getDatacenters();
		final int engines = result.getEngines().size();
		if (needed > engines  &&  !datacenters.isEmpty()) {
			final int launch = needed - engines;
			Debug.log.out("AbstractEngineConfigurationRequestProxy.configure() - " + users + " users of " + _model + " need " + needed + " engines, launching " + launch + " in " + datacenters);
			for (int i = 0; i < datacenters.size(); i++)
				result.addLaunch(launchNewEngines(datacenters.get(i), launch / datacenters.size() + (i < launch % datacenters.size() ? 1 : 0)));
		}
		return result;
	}
	
	private final LoadProfile _model;
}
