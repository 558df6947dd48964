package com.aldelix.trainer.model.engines;

import static org.junit.jupiter.api.Assertions.*;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of an engine assignment, simulated for a profile of 250 users on engines of 100 users each.
 */
class EngineAssignmentSimulatorTest
{
	@TempDir
	File _folder;
	LoadProfile _profile = new LoadProfile("250 users");
	EngineConfiguration _existing = new EngineConfiguration() {};

	@BeforeEach
	void setUp()
	{
		CloudAccountConfiguration.overrideStorageFolder(new File(_folder, CloudAccountConfiguration.STORAGE_FOLDER_NAME));
		_profile.setTestPlan(new LegacyTestPlan(250, 0, 0, 30000L, 0, 0, 30000L));
		EngineConfigurationManager.INSTANCE.addConfiguration(_existing);
	}

	@AfterEach
	void tearDown()
	{
		EngineConfigurationManager.INSTANCE.shutDown();
	}

	@Test
	void missingEnginesAreLaunchedInTheDatacenterAndNeedItsAccount() throws Exception
	{
		_existing.setEnabled(false);
		EngineAssignmentConfiguration config = new EngineAssignmentConfiguration(100);
		config.addDatacenter(MockCloudAccountConfiguration.DATACENTER);

		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(_profile);
		EngineAssignmentRuleResult result = simulator.configure(config);
		assertEquals(Arrays.asList(LocalEngineConfiguration.INSTANCE, _existing), result.getEngines());
		assertEquals("[Launched 1 mock engines in Mock datacenter]", result.getLaunchResults().toString());
		assertEquals(1, simulator.getExistingEnginesEnabled());
		assertEquals(1, simulator.getNewCloudEngines());
		assertEquals(3, simulator.getTotalEngines());
		assertTrue(simulator.isFurtherConfigurationRequired());
		assertFalse(_existing.isEnabled(), "a simulation changes no engine");

		assertTrue(CloudAccountConfiguration.saveConfigurations(Collections.singletonList(new MockCloudAccountConfiguration())));
		config.setExistingEnginesUsed(false);
		simulator = new EngineAssignmentSimulator(_profile);
		simulator.configure(config);
		assertEquals(0, simulator.getExistingEnginesEnabled());
		assertEquals(2, simulator.getNewCloudEngines());
		assertFalse(simulator.isFurtherConfigurationRequired());
	}

	@Test
	void localEngineFollowsTheConfigurationUnlessNoEngineIsLeft()
	{
		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(_profile);
		assertThrows(IllegalStateException.class, simulator::getResidualEngines);

		EngineAssignmentConfiguration config = new EngineAssignmentConfiguration(1000);
		config.setLocalEngineUsed(false);
		simulator.configure(config);
		assertFalse(simulator.getLocalEngineEnabled());
		assertEquals(Collections.singletonList(_existing), simulator.getResidualEngines());
		assertEquals(1, simulator.getTotalEngines());
		assertEquals(0, simulator.getNewCloudEngines());

		config.setExistingEnginesUsed(false);
		simulator = new EngineAssignmentSimulator(_profile);
		EngineAssignmentRuleResult result = simulator.configure(config);
		assertTrue(simulator.getLocalEngineEnabled());
		assertEquals(Collections.singletonList(LocalEngineConfiguration.INSTANCE), result.getEngines());
		assertEquals(1, simulator.getTotalEngines());
		assertTrue(simulator.getResidualEngines().isEmpty());
	}
}
