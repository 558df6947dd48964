package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An account of a pretend cloud provider (files named {@value #ID}...), for trying the cloud
 * engines without a cloud: its launcher "launches" engines that exist only as pending connections.
 */
public class MockCloudAccountConfiguration extends CloudAccountConfiguration
{
	public static final String ID = "Mock-";

	/** The one datacenter of the pretend provider. */
	public static final CloudDatacenter DATACENTER = new CloudDatacenter()
	{
		@Override
		public String toString()
		{
			return "Mock datacenter";
		}
	};

	public MockCloudAccountConfiguration()
	{
		setName("Mock account");
	}

	public MockCloudAccountConfiguration(File file) throws IOException
	{
		load(file);
	}

	@Override
	public CloudAccountConfiguration clone()
	{
		MockCloudAccountConfiguration result = new MockCloudAccountConfiguration();
		result.importProperties(this);
		result.regenerateInternalId();
		return result;
	}

	@Override
	public CloudDatacenter getDatacenter()
	{
		return DATACENTER;
	}

	@Override
	public CloudAccountConnection<?> createConnection()
	{
		return new CloudAccountConnection<MockEngine>()
		{
			@Override
			public CloudAccountConfiguration getAccount()
			{
				return MockCloudAccountConfiguration.this;
			}
		};
	}

	@Override
	public void differentiate(List<CloudAccountConfiguration> others)
	{
	}

	@Override
	public String getAccountTypeIdentifier()
	{
		return ID;
	}

	@Override
	public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider provider, int num_engines, final CloudEngineConnectionMonitor connection_monitor)
	{
		return new CloudEngineLauncher(num_engines)
		{
			@Override
			public List<CloudEngineConfiguration> launchEngines(boolean fail_fast)
			{
				List<CloudEngineConfiguration> engines = new ArrayList<CloudEngineConfiguration>();
				for (int i = 0; i < _cloud_engine_count; i++)
				{
					MockEngine engine = new MockEngine(getName() + " engine " + (i + 1));
					if (connection_monitor != null)
						connection_monitor.registerPendingCloudEngineConnection(engine);
					engines.add(engine);
				}
				return engines;
			}

			@Override
			public List<String> validateCanLaunchEngines(boolean fail_fast)
			{
				return Collections.singletonList("Validated: " + _cloud_engine_count + " mock engines");
			}
		};
	}

	/** An engine of the pretend provider. */
	public static class MockEngine extends CloudEngineConfiguration
	{
		MockEngine(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		private final String _name;
	}
}
