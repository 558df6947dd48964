/*
 * Launches Amazon EC2 instances as cloud load engines for one Amazon account, and can dry-run the
 * same request to check that the account is able to launch. Both paths open an AmazonConnection,
 * ask the recipe provider for the machine recipe, resolve a security group, and then build a
 * RunInstancesRequest in createLaunchRequest. launchEngines repeats run requests until the target
 * count is reached. It tags each batch and registers each new instance with
 * EngineConfigurationManager and, if one was given, with the connection monitor. A static lock
 * lets only one runInstances or dryRun call run at a time across all launchers in the JVM.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.DryRunResult;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.util.Base64;
import com.aldelix.trainer.controller.ControllerLogging;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AmazonCloudEngineLauncher extends CloudEngineLauncher {
    private final AmazonConfiguration _account;
    private final ICloudMachineLaunchRecipeProvider _provider;
    private final CloudEngineConnectionMonitor _connection_monitor;

    AmazonCloudEngineLauncher(AmazonConfiguration account, ICloudMachineLaunchRecipeProvider provider, int num_engines, CloudEngineConnectionMonitor connection_monitor) {
        super(num_engines);
        _account=account;
        _provider=provider;
        _connection_monitor=connection_monitor;

        // This writes a shared static flag, so each new launcher resets progress logging for every
        // launcher to the current AWS.progress debug state.
        _debug_progress = DebugProperties.getDebugState("AWS.progress");
    }

    /**
     * Builds one run request for up to the given number of engines. launchEngines calls it for
     * each batch with the count still missing. A zero or negative count is rejected with a
     * RuntimeException before any AWS call is made.
     */
    private final RunInstancesRequest createLaunchRequest(AmazonConnection connection, AmazonAMICloudMachineLaunchRecipe ami, GroupIdentifier group, int engines) throws Exception {
        if (engines<=0) {
            throw new RuntimeException("Engines parameter must be a positive integer.");
        }

        String security_key = _account.getSecurityKey();
        // A key pair name is required. If it is null or blank, the launch stops here with an
        // IllegalStateException and no request is built.
        if (security_key == null || security_key.trim().isEmpty()) {
            throw new IllegalStateException("Cannot launch EC2 instances without an SSH key pair. " +
                    "Please configure a valid EC2 key pair in the AWS account settings. " +
                    "To create a key pair: AWS Console \u00e2\u2020\u2019 EC2 \u00e2\u2020\u2019 Key Pairs \u00e2\u2020\u2019 Create Key Pair. " +
                    "Then add the key name to your AWS account configuration.");
        }

        RunInstancesRequest launch_config=new RunInstancesRequest();
        launch_config.setImageId(ami.getId());
        launch_config.setInstanceType(ami.getInstanceType());
        // AWS starts between MinCount and MaxCount instances, or none. Min is half the request
        // capped at 50, with a floor of 1; max is the request capped at 100. For 7 engines:
        // min(50,7)/2 = 3, max 7. For 150: min 25, max 100. For 1: 1/2 = 0, raised to 1.
        launch_config.setMinCount(Math.max(1, Math.min(50, engines)/2));
        launch_config.setMaxCount(Math.max(1, Math.min(100, engines)));
        launch_config.setKeyName(security_key);

        // A group that has an id is passed by id, otherwise by name. A null group, as returned
        // during validation when the recipe has no group id, adds no security group to the
        // request.
        if (group!=null) {
            String id=group.getGroupId();
            if (id!=null) {
                launch_config.setSecurityGroupIds(Collections.singleton(group.getGroupId()));
            } else {
                launch_config.setSecurityGroups(Collections.singleton(group.getGroupName()));
            }
        }

        // User data is attached only when the recipe has some. The text sent is built by
        // UserDataEngines for this recipe and connection, then Base64-encoded, as the EC2 API
        // expects for user data.
        if (ami.getUserData()!=null) {
            launch_config.setUserData(Base64.encodeAsString(UserDataEngines.getUserDataFor(ami, connection)));
        }

        return launch_config;
    }

    /**
     * Uses the recipe's group id when it has one. Without one, validation returns null so that a
     * dry run never creates groups. A real launch instead sets up the load engine group through
     * Ec2Controller and returns both its id and its name. A failure there is logged and rethrown,
     * which ends the launch before any instance is requested.
     */
    private GroupIdentifier getSecurityGroup(AmazonAMICloudMachineLaunchRecipe ami, AmazonEC2 client, boolean validate_only) {
        String id = ami.getSecurityGroupId();
        Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - ami.getSecurityGroupId()=" + id + ", validate_only=" + validate_only);
        if (id!=null) {
            return new GroupIdentifier().withGroupId(id);
        } else {
            if (validate_only) {
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - skipping security group for validation in VPC-only region");
                return null;
            }

            // Configure the load engine security group
            try {
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - calling configureLoadEngineSecurityGroupSynchronously");
                SecurityGroup group = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(client);
                GroupIdentifier result = new GroupIdentifier();
                result.setGroupId(group.getGroupId());
                result.setGroupName(group.getGroupName());
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - using security group: " + group.getGroupId());
                return result;
            } catch (Exception e) {
                Debug.log.out("AmazonCloudEngineLauncher.getSecurityGroup() - Exception during security group creation: " +
                    e.getClass().getName() + ": " + e.getMessage());
                throw e;
            }
        }
    }

    /**
     * fail_fast is passed to AmazonConnection.getConnection. The recipe and the security group are
     * resolved once and reused for every batch. Returns all launched engines in batch order.
     */
    @Override
    public List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception {

        if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Starting launchEngines: fail_fast = " + fail_fast);

        List<CloudEngineConfiguration> result = new ArrayList<>();

        // Counted once per call and before any AWS work, so launches that fail are counted too.
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

        AmazonConnection connection = new AmazonConnection(_account);
        AmazonEC2 client = connection.getConnection(fail_fast);
        AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);
        GroupIdentifier sec_group = getSecurityGroup(best_ami, client, false);

        // AWS may start fewer instances than requested, so the loop asks again for the remainder.
        // MaxCount never exceeds the remainder, so the result never overshoots. A count of zero
        // skips the loop and returns an empty list. For 150 engines the first request asks for up
        // to 100; if 100 start, the next asks for 50.
        while (result.size() < _cloud_engine_count) {

            final RunInstancesRequest req = createLaunchRequest(connection, best_ami, sec_group, (_cloud_engine_count-result.size()));

            RunInstancesResult run_result;
 
            // The lock is static, so run requests are serialized across all launchers. The wait,
            // tagging and registration below happen outside it.
            synchronized (ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
                // Only one launch request runs at a time
                ControllerLogging.log(DetailedErrorFactory.createCloudLaunchingMessage(req.getMaxCount(), connection.getAccount().getRegion().toString()));
                // An exception here propagates out of launchEngines, while engines from earlier
                // batches stay registered with EngineConfigurationManager.
                run_result = client.runInstances(req);
                ControllerLogging.log(new DetailedError("...","...","...","...",new String[]{}));
            }

            // Turn instances into set of ids so they can be tagged
            Set<String> instance_ids = new HashSet<>();
            // The ids are gathered into a set for the tagging call; the instances themselves are
            // read from the reservation again below.
            for (Instance instance : run_result.getReservation().getInstances()) {
                instance_ids.add(instance.getInstanceId());
            }

            // Wait before tagging the new instances
            Thread.sleep((50 + instance_ids.size())*100);

            // The wait just before this grows with batch size, (50 + n) × 100 ms, so a batch of 10
            // waits 6 seconds.
            if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Setting tags on new instances, numbering: " + run_result.getReservation().getInstances().size());
            AmazonCloudEngineTags.setTags(client, instance_ids, best_ami);
            if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: Adding new engines to ECM");

            for (Instance instance : run_result.getReservation().getInstances()) {
                // Each engine is identified from its instance and the connection and added to the
                // global EngineConfigurationManager. It is registered as a pending connection only
                // when a monitor was supplied.
                AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, connection), instance, best_ami);
                EngineConfigurationManager.INSTANCE.addConfiguration(engine);
                if (_connection_monitor!=null) {
                    _connection_monitor.registerPendingCloudEngineConnection(engine);
                }
                result.add(engine);
            }

            ControllerLogging.log(DetailedErrorFactory.createCloudLaunchedMessage(instance_ids.size(), connection.getAccount().getRegion().toString()));

        }

        // Reports the total across all batches, not just the last one.
        ControllerLogging.log(DetailedErrorFactory.createDoneLaunchingMessage(result.size(), connection.getAccount().getRegion().toString()));

        return result;
    }

    /**
     * Checks, without starting instances, that this account could launch its engines. It requires
     * a key pair, resolves the recipe and security group without creating a group, and sends an
     * EC2 dry run. Returns a one-line message on success. An engine count of zero makes
     * createLaunchRequest throw.
     */
    @Override
    public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception {
        String security_key = _account.getSecurityKey();
        if (security_key == null || security_key.trim().isEmpty()) {
            throw new IllegalStateException("Cannot validate EC2 launch without an SSH key pair. " +
                    "Please configure a valid EC2 key pair in the AWS account settings. " +
                    "To create a key pair: AWS Console \u00e2\u2020\u2019 EC2 \u00e2\u2020\u2019 Key Pairs \u00e2\u2020\u2019 Create Key Pair.");
        }

        AmazonConnection connection = new AmazonConnection(_account);
        AmazonEC2 client = connection.getConnection(fail_fast);
        AmazonAMICloudMachineLaunchRecipe best_ami = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);
        GroupIdentifier group = getSecurityGroup(best_ami, client, true);

        if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines client.dryRun() starting.");

        // The dry run covers at most one batch: for 250 engines it checks a single request for
        // 100.
        final RunInstancesRequest request = createLaunchRequest(connection, best_ami, group, Math.min(100, _cloud_engine_count));

        synchronized (ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
            try {
                DryRunResult<RunInstancesRequest> result = client.dryRun(request);
                // An unsuccessful dry run is turned into a plain Exception inside the try, so it
                // goes through the handler below. It has no cause and is not an
                // AmazonEC2Exception, so it is rethrown.
                if (!result.isSuccessful()) {
                    if (_debug_progress) Debug.log.out("AmazonCloudEngineLauncher: validateCanLaunchEngines was unsuccessful.");
                    Debug.log.out("AWS DryRun failed: " + result.getMessage());
                    throw new Exception(result.getMessage());
                }
            } catch (Exception e) {
                // Log the actual exception details for debugging
                Debug.log.out("AWS DryRun exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                if (e.getCause() != null) {
                    Debug.log.out("AWS DryRun exception cause: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
                }
                
                // Handle VPCIdNotSpecified error - this is success for validation purposes
                // It means credentials are valid but VPC needs to be specified for actual launches
                
                // Check if this is the specific AmazonEC2Exception with VPCIdNotSpecified
                if (e instanceof AmazonEC2Exception) {
                    AmazonEC2Exception ec2Exception = 
                        (AmazonEC2Exception) e;
                    Debug.log.out("AmazonCloudEngineLauncher: Direct EC2Exception - ErrorCode: " + ec2Exception.getErrorCode());
                    // A VPCIdNotSpecified error code counts as valid credentials and returns a
                    // success message instead of failing.
                    if ("VPCIdNotSpecified".equals(ec2Exception.getErrorCode())) {
                        Debug.log.out("AmazonCloudEngineLauncher: Treating VPCIdNotSpecified as successful validation - credentials are valid, VPC config needed");
                        return Collections.singletonList("Validated: Credentials are valid. VPC configuration required for actual launches.");
                    }
                }
                
                // Check if the cause is the AmazonEC2Exception
                if (e.getCause() instanceof AmazonEC2Exception) {
                    AmazonEC2Exception ec2Exception = 
                        (AmazonEC2Exception) e.getCause();
                    Debug.log.out("AmazonCloudEngineLauncher: Wrapped EC2Exception - ErrorCode: " + ec2Exception.getErrorCode());
                    // Same check for when the EC2 error arrives as the cause of another exception.
                    if ("VPCIdNotSpecified".equals(ec2Exception.getErrorCode())) {
                        Debug.log.out("AmazonCloudEngineLauncher: Treating VPCIdNotSpecified as successful validation - credentials are valid, VPC config needed");
                        return Collections.singletonList("Validated: Credentials are valid. VPC configuration required for actual launches.");
                    }
                }
                
                // For any other exception, re-throw it
                Debug.log.out("AmazonCloudEngineLauncher: Re-throwing exception: " + e.getClass().getName());
                // Every other failure reaches the caller, including a failed dry-run result.
                throw e;
            }
        }

        // The success message includes the request's string form.
        return Collections.singletonList("Validated: " + request);
    }

    // Ensures that only one launch request is sent to the AWS API at a time.
    private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();
    
    // Progress debugging feature
    public static boolean _debug_progress = false;
}
