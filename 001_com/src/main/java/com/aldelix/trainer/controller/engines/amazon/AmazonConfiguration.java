/*
 * Stores one Amazon account as a property file holding the access key id, secret key, region and
 * EC2 key pair name, each under its own key. It creates the Amazon connection and engine launcher
 * for the account and reports its region as the datacenter. It can also move itself to a region
 * that no other Amazon account uses. Its files are recognized by the ID prefix.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AmazonConfiguration extends CloudAccountConfiguration {

	/**
	 * Prefix for this type's property files. readConfigurations loads files whose names start with
	 * it, and saving creates temp files with it through getAccountTypeIdentifier.
	 */
	public static final String ID = "Az-";
	
	@Override
	public CloudAccountConfiguration clone() {
		// Copies all properties, then gives the copy a fresh internal id so that equals and
		// hashCode treat it as a separate account.
		AmazonConfiguration result = new AmazonConfiguration();
        result.importProperties(this);
        result.regenerateInternalId();
        return result;
	}
	
	@Override
	public String getDisplayName() {
		// Shows the name, the region name and the key pair name; an unset key pair appears as
		// null.
		return getName() + " [" + getRegion().getName() + " / " + getSecurityKey() + "]";
	}
	
	/**
	 * Moves this account to a region not used by any other Amazon account,
	 * if its current region is taken and a free one remains.
	 */
	@Override
	public void differentiate(List<CloudAccountConfiguration> others) {
		// Example: the other accounts are in US and one other region, and this one is in US. US is
		// removed from the set, so this account moves to a free region. If every region is taken,
		// it stays where it is. Accounts are compared by identity, so this instance is ignored
		// when it appears in the list.
		Set<AmazonRegion> available_regions = EnumSet.allOf(AmazonRegion.class);
		
		for (CloudAccountConfiguration other : others) {
			if ((other instanceof AmazonConfiguration) && other!=this) {
				available_regions.remove(((AmazonConfiguration) other).getRegion());
			}
		}

		if (available_regions.size()>0 && !available_regions.contains(this.getRegion())) {
			setRegion(CollectionUtils.first(available_regions));
		}
	}
	
	/**
	 * Reads the properties from the file. An IOException reaches readConfigurations, which logs it
	 * and skips the file.
	 */
	public AmazonConfiguration(File file) throws IOException {
        load(file);
    }
	
	public AmazonConfiguration() {
		setName(TextFactory.getText("CloudAccounts.amazon.default_account_name"));
	}
	
	/**
	 * Sets only the keys and the region; the name stays unset.
	 */
	public AmazonConfiguration(String account_id, String secret_key, AmazonRegion region) {
		setAccessKeyId(account_id);
		setSecretKey(secret_key);
		setRegion(region);
	}

	@Override
	public String getAccountTypeIdentifier() {
		return ID;
	}
	
	public void setAccessKeyId(String id) {
		// Uses the same id key that getAccountId reads, so the access key id serves as the account
		// id.
		setString("id", id);
	}
	
	public String getAccessKeyId() {
		String accessKey = getString("id","");
		Debug.log.out("AmazonConfiguration.getAccessKeyId() returning: " + accessKey);
		return accessKey;
	}
	
	public void setSecretKey(String id) {
		setString("secret", id);
	}
	
	public String getSecretKey() {
		String secret = getString("secret","");
		Debug.log.out("AmazonConfiguration.getSecretKey() returning: " + (secret.isEmpty() ? "EMPTY" : "***"));
		return secret;
	}
	
	public void setRegion(AmazonRegion region) {
		setString("region", region.getId());
	}
	
	public AmazonRegion getRegion() {
		try {
			// An unset region reads as us, and any failure in the lookup also falls back to
			// AZ_REGION_US, so this never throws.
			return AmazonRegion.getRegion(getString("region", "us"));
		} catch (Exception e) {
			return AmazonRegion.AZ_REGION_US;
		}
	}
	
	@Override
	public CloudDatacenter getDatacenter() {
		return getRegion();
	}
	
	public void setSecurityKey(String key_name) {
		setString("security_key", key_name);
	}
	
	public String getSecurityKey() {
		// Null when unset. AmazonCloudEngineLauncher refuses to launch or validate with a null or
		// blank key.
		return getString("security_key", null);
	}
	
	@Override 
    public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider provider, int num_engines, CloudEngineConnectionMonitor connection_monitor) {
        return new AmazonCloudEngineLauncher(this, provider, num_engines, connection_monitor);
    }
	
	@Override
    public CloudAccountConnection<AmazonCloudEngineConfiguration> createConnection() {
        return new AmazonConnection(this);
    }
	
	public final static String WP_SECURITY_GROUP_NAME = "WPLoadEngine";
    public final static String WP_OWNER="YOUR_AWS_ACCOUNT_ID";

    @Override
    public int hashCode() {
        // Adds the region id to the base hash. Changing the region therefore changes the hash of
        // an instance already stored in a hash-based collection.
        return this.getClass().hashCode() 
               ^ this.getInternalId().hashCode()
               ^ this.getRegion().getId().hashCode();  
    }
}
