package com.aldelix.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ec2.Ec2StandIn;

/**
 * Cloud engines on Amazon EC2, against the EC2 stand-in: accounts, their validation, the load
 * engine images and the launch of engines for a load test.
 */
class CloudEnginesTest
{
	@TempDir
	File _folder;
	Ec2StandIn _ec2;

	@BeforeEach
	void start() throws Exception
	{
		_ec2 = new Ec2StandIn(0);
		_ec2.start();
		System.setProperty(AmazonRegion.ENDPOINT_PROPERTY, _ec2.getBaseUrl());
		CloudAccountConfiguration.overrideStorageFolder(new File(_folder, CloudAccountConfiguration.STORAGE_FOLDER_NAME));
	}

	@AfterEach
	void stop()
	{
		_ec2.stop();
	}

	private static AmazonConfiguration account(String access_key) throws Exception
	{
		AmazonConfiguration account = new AmazonConfiguration(access_key, "secret", AmazonRegion.AZ_REGION_EU);
		account.setName("Load engines");
		account.setSecurityKey(Ec2StandIn.KEY_PAIR);
		assertTrue(CloudAccountConfiguration.saveConfigurations(Collections.singletonList(account)));
		return account;
	}

	@Test
	void accountIsSavedAndReadBack() throws Exception
	{
		account("AKIDEXAMPLE");
		List<CloudAccountConfiguration> read = CloudAccountConfiguration.readConfigurations();
		assertEquals(1, read.size());
		AmazonConfiguration account = (AmazonConfiguration) read.get(0);
		assertEquals("Load engines [EU (Ireland) / engines]", account.getDisplayName());
		assertEquals("AKIDEXAMPLE", account.getAccessKeyId());
		assertEquals("AKIDEXAMPLE", CloudAccountConfigurationMap.loadConfiguredAccounts().getFirstConfiguration(AmazonRegion.AZ_REGION_EU).getAccountId());
	}

	@Test
	void validationDryRunSucceedsOrTellsTheRefusal() throws Exception
	{
		List<String> validated = account("AKIDEXAMPLE").createCloudEngineLauncher(LoadtestController.LOAD_ENGINE_IMAGE, 4, null).validateCanLaunchEngines(true);
		assertTrue(validated.get(0).contains("ImageId: ami-0a1b2c3d,InstanceType: c1.medium,"), validated.toString());

		AmazonEC2Exception denied = assertThrows(AmazonEC2Exception.class, () -> account("AKIDDENY").createCloudEngineLauncher(LoadtestController.LOAD_ENGINE_IMAGE, 4, null).validateCanLaunchEngines(true));
		assertEquals("AuthFailure", denied.getErrorCode());
		Exception unauthorized = assertThrows(Exception.class, () -> account("AKIDREADONLY").createCloudEngineLauncher(LoadtestController.LOAD_ENGINE_IMAGE, 4, null).validateCanLaunchEngines(true));
		assertTrue(unauthorized.getMessage().startsWith("You are not authorized to perform this operation."), unauthorized.getMessage());
	}

	@Test
	void loadEngineImagesAreListed() throws Exception
	{
		CompletableFuture<List<AmazonAMICloudMachineLaunchRecipe>> images = new CompletableFuture<>();
		new Ec2Controller(account("AKIDEXAMPLE")).describeLoadEngineImages(Ec2Controller.createDescribeLoadEngineImagesRequest(), new Ec2Controller.DescribeLoadEngineImagesHandler()
		{
			public void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> descriptors) { images.complete(descriptors); }
			public void describeLoadEngineImagesFailed(Exception exception) { images.completeExceptionally(exception); }
		});
		List<String> names = new ArrayList<>();
		for (AmazonAMICloudMachineLaunchRecipe image : images.get(30, TimeUnit.SECONDS))
			names.add(image.getName() + " " + image.getId() + " " + image.getTestcaseType() + " " + image.getInstanceType());
		assertEquals(List.of("LoadEngine-6.8.1 ami-0a1b2c3d HTTP c1.medium", "RealBrowserLoadEngine-6.8.1 ami-2c3d4e5f REAL_BROWSER c3.xlarge"), names);
	}

	@Test
	void launchedEnginesAreTaggedAndAwaited() throws Exception
	{
		account("AKIDEXAMPLE");
		List<CloudEngineConfiguration> engines = LoadtestController.getInstance().launchCloudEngines(AmazonRegion.AZ_REGION_EU, 2);
		assertEquals(2, engines.size());
		assertEquals(List.of(AmazonConfiguration.WP_SECURITY_GROUP_NAME), _ec2.getSecurityGroupNames());
		for (CloudEngineConfiguration engine : engines)
		{
			String id = ((AmazonCloudEngineConfiguration) engine).getIdentifier().getInstanceId();
			assertEquals("LoadEngine-6.8.1", _ec2.getTags(id).get("LoadEngine"), id);
			assertTrue(LoadtestController.getInstance().getCloudEngineConnectionMonitor().getPendingCloudEngineConnections().contains(engine));
		}
	}

	@Test
	void launchFailsBeyondTheInstanceLimitOrWithoutAnAccountForTheRegion() throws Exception
	{
		account("AKIDEXAMPLE");
		_ec2.setInstanceLimit(0);
		AmazonEC2Exception limit = assertThrows(AmazonEC2Exception.class, () -> LoadtestController.getInstance().launchCloudEngines(AmazonRegion.AZ_REGION_EU, 2));
		assertEquals("InstanceLimitExceeded", limit.getErrorCode());

		IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> LoadtestController.getInstance().launchCloudEngines(AmazonRegion.AZ_REGION_ASIA_TOKYO, 2));
		assertEquals("No cloud account is configured for Asia Pacific (Tokyo)", unknown.getMessage());
		assertThrows(IllegalArgumentException.class, () -> AmazonRegion.getRegion("mars"));
	}
}
