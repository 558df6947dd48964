/*
 * Loads the stored cloud account configurations once through
 * CloudAccountConfiguration.readConfigurations and keeps that list to answer datacenter lookups.
 * The list is fixed when the map is built and is never read from disk again.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

import java.util.List;

/**
 * Holds the cloud account configurations read from storage.
 */
public class CloudAccountConfigurationMap {
    private final List<CloudAccountConfiguration> _configurations;

    private CloudAccountConfigurationMap(List<CloudAccountConfiguration> configs) {
        _configurations=configs;
    }
    
    /**
     * The only way to build an instance. Files that fail to load are logged and skipped by
     * readConfigurations, so the map may be empty.
     */
    public static CloudAccountConfigurationMap loadConfiguredAccounts() {
        return new CloudAccountConfigurationMap(CloudAccountConfiguration.readConfigurations());
    }
    
    /**
     * @return the first configured account that exists in the given datacenter 
     */
    public CloudAccountConfiguration getFirstConfiguration(CloudDatacenter cdc) {
        Debug.log.out("CloudAccountConfigurationMap.getFirstConfiguration() called for datacenter: " + cdc);
        for (CloudAccountConfiguration cac : _configurations) {
            // Calls equals on the given datacenter, so a null cdc throws. The first match in
            // folder-listing order wins, and null is returned when nothing matches.
            if (cdc.equals(cac.getDatacenter())) {
                Debug.log.out("CloudAccountConfigurationMap.getFirstConfiguration() found matching config: " + cac.getName() + " with account ID: " + cac.getAccountId());
                return cac;
            }
        }
        Debug.log.out("CloudAccountConfigurationMap.getFirstConfiguration() no matching config found");
        return null;
    }
}
