package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that assign engines to a load profile: whether the local engine and the existing engines
 * are used, and in which datacenters cloud engines are launched when these are too few for the profile's
 * users, each engine playing up to the given number of users.
 * 
 * @see AbstractEngineConfigurationRequestProxy#configure(EngineAssignmentConfiguration)
 */
public class EngineAssignmentConfiguration {
	
	/** @param users_per_engine The number of users an engine plays */
	public EngineAssignmentConfiguration(final int users_per_engine) {
		_users_per_engine = users_per_engine;
	}
	
	public int getUsersPerEngine() {
		return _users_per_engine;
	}
	
	public boolean isLocalEngineUsed() {
		return _local_engine_used;
	}
	
	public void setLocalEngineUsed(final boolean used) {
		_local_engine_used = used;
	}
	
	public boolean isExistingEnginesUsed() {
		return _existing_engines_used;
	}
	
	public void setExistingEnginesUsed(final boolean used) {
		_existing_engines_used = used;
	}
	
	/** @param datacenter A datacenter where cloud engines are launched, sharing them with the others added */
	public void addDatacenter(final CloudDatacenter datacenter) {
		_datacenters.add(datacenter);
	}
	
	public List<CloudDatacenter> getDatacenters() {
		return Collections.unmodifiableList(_datacenters);
	}
	
	private final int _users_per_engine;
	private boolean _local_engine_used = true;
	private boolean _existing_engines_used = true;
	private final List<CloudDatacenter> _datacenters = new ArrayList<CloudDatacenter>();
}
