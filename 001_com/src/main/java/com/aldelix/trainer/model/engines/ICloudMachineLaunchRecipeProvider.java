package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * Chooses the machine image a cloud engine launcher launches, among those the account offers.
 */
public interface ICloudMachineLaunchRecipeProvider
{
	/**
	 * @param connection the account the engines are launched in
	 * @return the recipe to launch the engines with
	 * @throws Exception if the account offers none that fits
	 */
	CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(CloudAccountConnection<?> connection) throws Exception;
}
