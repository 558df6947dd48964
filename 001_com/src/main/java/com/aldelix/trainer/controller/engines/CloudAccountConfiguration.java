package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each configuration is a property map saved as one file in the storage folder. The file name
 * prefix (getAccountTypeIdentifier) is what readConfigurations uses to choose the subclass when
 * loading.
 */
public abstract class CloudAccountConfiguration extends PropertyMap {
	
	/********************************
	 * Abstract methods expected to be provided by subclasses
	 **
	 * (subclasses are free to call CloudAccountConfiguration.save normally)
	 */
	@Override
	public abstract CloudAccountConfiguration clone();
	public abstract CloudDatacenter getDatacenter();
	public abstract CloudAccountConnection<?> createConnection();
	
	/**
	 * Allows implementations to disambiguate entries so that the user knows which
	 * entries are duplicates.
	 */
	public abstract void differentiate(List<CloudAccountConfiguration> others);
	
	/********************************
	 * Common properties share by all Cloud Account Configurations
	 */
	
	/**
	 * This is the name given by the user.
	 */
	public String getName() {
		return getString("name");
	}
	
	/**
	 * Override if you need to return special strings to show in the CloudAccountSelector
	 */
	public String getDisplayName() {
		return getName();
	}
	
	public void setName(String name) {
		setString("name", name);
	}
	
	/********************************
	 * Common properties used by all Cloud Account Configurations
	 */
	
	/**
	 * This is the identifier used by the cloud provider to denote a
	 * specific account.  It must remain unchanged even if the Name
	 * or any other field is changed.
	 */
	public String getAccountId() {
		// The "id" key is shared. AmazonConfiguration stores the access key id under the same key,
		// so for that type the account id and the access key id are the same value.
		return getString("id");
	}
	
	public void setAccountId(String id) {
		setString("id", id);
	}
	
	/**
	 * This is an identifier that is assigned to each
	 * account configuration the first time it is requested, and never
	 * changes (as long as the configuration is not deleted.)
	 */
	public String getInternalId() {
		// The first read on a configuration without an internal id stores a new random UUID. So
		// this getter, and through it equals and hashCode, can change the map's contents.
		String id = getString("internal_id");
		if (id == null) {
			regenerateInternalId();
			return getInternalId();
		} else {
			return id;
		}
	}
	
	/**
	 * These methods have been made protected so that they will
	 * not be called by accident, and can be handled with great care.
	 */
	protected void regenerateInternalId() {
		setInternalId(UUID.randomUUID().toString());
	}
	
	protected void setInternalId(String id) {
		setString("internal_id", id);
	}
	
	/********************************
	 * Methods that must be cascaded to the various subclasses
	 */
	
	@Override
	public boolean equals(Object obj) {
		// Equality rests only on the internal id, not on name or account id. A clone, which gets a
		// new internal id, is therefore never equal to its source.
		if (obj instanceof CloudAccountConfiguration) {
			CloudAccountConfiguration other = (CloudAccountConfiguration) obj;
			if (this.getInternalId().equals(other.getInternalId())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
        // Subclasses may mix more fields into this hash. Those fields must not change while the
        // object is held in a hash-based collection.
        return this.getClass().hashCode() 
               ^ this.getInternalId().hashCode();  
	}
	
	@Override
    public void save() throws IOException {
        if (getSourceFile()==null) {
            // File.createTempFile needs a prefix of at least three characters and a folder that
            // already exists. The prefix is the account type identifier, so the file is recognised
            // on the next load. For example, an Amazon account gets "Az-", then a generated
            // number, then ".properties".
            setSourceFile(File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder()));
        }
        super.save();
    }
	
	@Override
    public File getSourceFile() throws IOException {
        File source=super.getSourceFile();
        // Calling this on a configuration that was never saved creates an empty file in the
        // storage folder as a side effect.
        if (source==null) {
            source=File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder());
            setSourceFile(source);
        }
        return source;        
    }

	
	/********************************
	 * STORAGE
	 */
	
	public static File STORAGE_SUBFOLDER = null;
	public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
	
	public static File getStorageFolder() {
		// Resolved lazily. Passing null to overrideStorageFolder makes the next call fall back to
		// the preferences location again.
		if (STORAGE_SUBFOLDER==null) {
			STORAGE_SUBFOLDER=new File(SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);
		}
		return STORAGE_SUBFOLDER;		
	}
	
	// Allow test cases to use a different location
	public static void overrideStorageFolder(File storagefolder) {
		Debug.log.out("CloudAccountConfiguration.overrideStorageFolder() called with: " + (storagefolder!=null ? storagefolder.getAbsolutePath() : "null"));
		STORAGE_SUBFOLDER = storagefolder;
	}
	
	/**
	 * Retrieve a unique identifier that can be used as the prefix of the filename for any accounts of this type.
	 * Useful for identifying file type.
	 */
	public abstract String getAccountTypeIdentifier();
	
	/**
	 * Retrieves instances of the CloudEngineLauncher associated with the cloud provider type represented by
	 * this CloudAccountConfiguration.
	 * 
	 * @param provider an object which can be used to help the launcher select an appropriate cloud machine image
	 * @param num_engines the number of engines to launch
	 * @param connection_monitor information gathering service
	 * @return a new CloudEngineLauncher
	 */
	public abstract CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider provider, int num_engines, CloudEngineConnectionMonitor connection_monitor);
	
	/**
	 * Looks at the files in the storage folder. The filename prefix of each file tells the type of account.
	 * 
	 * @return a list of all accounts that viable load engines can be launched on.
	 */
	public static ArrayList<CloudAccountConfiguration> readConfigurations() {
		ArrayList<CloudAccountConfiguration> accounts=new ArrayList<CloudAccountConfiguration>();
		File account_folder=getStorageFolder();
		
		if (account_folder==null) {
			// Cannot store preferences
			return accounts;
		}
		
        File[] account_files=account_folder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; here that means
        // no accounts.
        if (account_files==null) {
        	return accounts;
        }
        
        for (File account_file : account_files) {
        	try {
	        	// Files whose names match neither prefix are ignored. A file that fails to load is
	        	// logged and skipped, so one bad file does not hide the rest.
	        	if (account_file.getName().startsWith(AmazonConfiguration.ID)) {
	        		Debug.log.out("CloudAccountConfiguration.readConfigurations() loading Amazon config from: " + account_file.getAbsolutePath());
	        		accounts.add(new AmazonConfiguration(account_file));
	        	}
	        	else if (account_file.getName().startsWith("Mock-"))
	        		accounts.add(new MockCloudAccountConfiguration(account_file));
        	} catch (IOException e) {
        		Debug.log.out("CloudAccountConfiguration.readConfigurations()",e);
        	}
        }
        
		return accounts;
	}

	/**
	 * Saves provided list of configurations to the disk.
	 */
	public static boolean saveConfigurations(List<CloudAccountConfiguration> account_list) throws IOException {
		
		File folder = getStorageFolder();
		
		if (!folder.exists()) {
			// mkdir creates only the last level, so the preferences folder itself must already
			// exist. Saving stops at the first account that throws, and the accounts before it
			// stay written.
			if (!folder.mkdir()) {
				return false;
			}
		}
		
		for (CloudAccountConfiguration account : account_list) {
			account.save();
		}
		
		return true;
	}
	
	/**
	 * Deletes the provided list of configurations from the disk
	 * together with their custom cloud launch recipes.
	 */
	public static boolean deleteConfigurations(ArrayList<CloudAccountConfiguration> account_list) throws IOException {
		File folder = getStorageFolder();
		
		if (!folder.exists()) {
			return true;
		}
		
		boolean success = true;
		
		for (CloudAccountConfiguration account : account_list) {
            // Custom launch recipes are removed before the account file, even if deleting the file
            // then fails. A failed delete is logged, and the remaining accounts are still
            // processed.
            CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes(account));
			
			if (!account.deleteFile()) {
			    Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " + account.getSourceFile().getName());
				success = false;
			}
		}
		
		return success;
	}
	
	public static ArrayList<CloudAccountConfiguration> createConfigurations(String accessKey, String secretKey) {
		ArrayList<CloudAccountConfiguration> result = new ArrayList<CloudAccountConfiguration>();
		
		// One configuration is made per region, all sharing the same credentials. Only the US
		// region gets a preset key pair name. The others have none, and launching from them fails
		// until one is set.
		for (AmazonRegion region : AmazonRegion.values()) {
			AmazonConfiguration ac = new AmazonConfiguration(accessKey, secretKey, region);
    		if (region.equals(AmazonRegion.AZ_REGION_US)) {
    			ac.setSecurityKey("lane-test-key-for-engines-spawned-by-headless-controllers");
    		}
			result.add(ac);
		}
		
		return result;
	}
}
