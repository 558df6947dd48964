package com.aldelix.trainer.controller.engines;

/**
 * A load engine running on a machine launched in a cloud account; it connects to the controller
 * when the machine has started.
 */
public abstract class CloudEngineConfiguration extends EngineConfiguration
{
}
