package com.aldelix.trainer.controller.engines;

/**
 * A place where a cloud provider runs machines (for Amazon EC2 a region). Cloud engines are launched
 * in a datacenter by the first account configured for it ({@link CloudAccountConfigurationMap}).
 */
public interface CloudDatacenter
{
}
