package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricSetDefinition;

import java.io.Serializable;
import java.util.UUID;

/**
 * Which test an engine runs: its id, the metric sets of its results (the test summary with its
 * profile entries) and the engine's own metric set in them.
 */
public class TestConfigurationDescription implements Serializable
{
	private static final long serialVersionUID = 1L;

	public TestConfigurationDescription(TestSummaryMetricSetDefinition test_definitions, EngineMetricSetDefinition engine_definitions)
	{
		_test_id = UUID.randomUUID();
		_test_definitions = test_definitions;
		_engine_definitions = engine_definitions;
	}

	public UUID getTestId()
	{
		return _test_id;
	}

	public TestSummaryMetricSetDefinition getTestDefinitions()
	{
		return _test_definitions;
	}

	public EngineMetricSetDefinition getEngineDefinitions()
	{
		return _engine_definitions;
	}

	private final UUID _test_id;
	private final TestSummaryMetricSetDefinition _test_definitions;
	private final EngineMetricSetDefinition _engine_definitions;
}
