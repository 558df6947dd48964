package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * How to launch a load engine machine in a cloud account: the machine image, the load engine
 * version it holds and the kind of test cases it plays. The images of the load engines are found
 * in the cloud; the user's own (custom) recipes of an account are kept as property files beside
 * the account's, named after the account.
 */
public class CloudMachineLaunchRecipe extends PropertyMap
{
	public CloudMachineLaunchRecipe(String account_id)
	{
		setString("account", account_id);
	}

	public String getName()
	{
		return getString("name");
	}

	public void setName(String name)
	{
		setString("name", name);
	}

	/**
	 * @return the cloud's identifier of the machine image
	 */
	public String getId()
	{
		return getString("id");
	}

	public void setId(String id)
	{
		setString("id", id);
	}

	public Version getSoftwareVersion()
	{
		String version = getString("version");
		return version == null ? null : new Version(version);
	}

	public void setSoftwareVersion(Version version)
	{
		setString("version", version.toString());
	}

	public boolean isPublic()
	{
		return Boolean.parseBoolean(getString("public", "false"));
	}

	public void setPublic(boolean is_public)
	{
		setString("public", Boolean.toString(is_public));
	}

	public TestcaseType getTestcaseType()
	{
		String type = getString("testcase_type");
		return type == null ? TestcaseType.HTTP : TestcaseType.valueOf(type);
	}

	public void setTestcaseType(TestcaseType type)
	{
		setString("testcase_type", type.name());
	}

	/**
	 * @return what the machine is given at its start (e.g. where to connect to), or null for nothing
	 */
	public String getUserData()
	{
		return getString("user_data");
	}

	@Override
	public String toString()
	{
		return getName() + " (" + getId() + ")";
	}

	public static final String CUSTOM_RECIPE_PREFIX = "Recipe-";

	/**
	 * @return the custom recipes kept for the account
	 */
	public static List<CloudMachineLaunchRecipe> getCustomCloudLaunchRecipes(CloudAccountConfiguration account)
	{
		List<CloudMachineLaunchRecipe> recipes = new ArrayList<CloudMachineLaunchRecipe>();
		File[] files = CloudAccountConfiguration.getStorageFolder().listFiles();
		if (files == null)
			return recipes;
		String prefix = CUSTOM_RECIPE_PREFIX + account.getInternalId() + "-";
		for (File file : files)
		{
			if (!file.getName().startsWith(prefix))
				continue;
			try
			{
				CloudMachineLaunchRecipe recipe = new CloudMachineLaunchRecipe(account.getAccountId());
				recipe.load(file);
				recipes.add(recipe);
			}
			catch (IOException e)
			{
				Debug.log.out("CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes()", e);
			}
		}
		return recipes;
	}

	public static void deleteCustomCloudLaunchRecipes(List<CloudMachineLaunchRecipe> recipes)
	{
		for (CloudMachineLaunchRecipe recipe : recipes)
		{
			if (!recipe.deleteFile())
				Debug.log.out("CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes() - unable to delete the recipe " + recipe);
		}
	}
}
