/*
 * Wraps one Amazon account's EC2 access for listing load engine images, security groups and key
 * pairs, launching instances, reading the account's instance limit and setting up the
 * "WPLoadEngine" security group. Most public methods build an SDK request, send it through a
 * fail-fast async client from Ec2ClientFactory and turn the SDK's AsyncHandler callbacks into
 * calls on one of the small handler interfaces declared here. They return the SDK Future so
 * callers can cancel. Security group setup looks the group up by name and creates it with default
 * ingress rules if it is absent, either asynchronously through LoadEngineSecurityGroupHandler or
 * on a caller-supplied blocking client. Image listing filters images on the server side, then
 * keeps only those whose image location matches LOAD_ENGINE_AMI_SOURCE_PATTERN, turning each into
 * a launch recipe.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesRequest;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only the account configuration, so an instance can be shared; each request fetches its
 * client from Ec2ClientFactory when it is made.
 */
public class Ec2Controller
{
	/**
	 * Callback pair for a single image lookup; exactly one method is called per request, and both
	 * receive the recipe that was asked for so a handler can serve several lookups.
	 */
	public static interface DescribeImageHandler
	{
		public void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_id, Image image);
		public void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_id, Exception exception);
	}
	
	/**
	 * Receives the load engine recipes that survived conversion, possibly an empty list, or the
	 * request failure.
	 */
	public static interface DescribeLoadEngineImagesHandler
	{
		public void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> descriptors);
		public void describeLoadEngineImagesFailed(Exception exception);
	}
	
	public static interface DescribeSecurityGroupsHandler
	{
		public void querySecurityGroupsSucceeded(List<SecurityGroup> security_groups);
		public void querySecurityGroupsFailed(Exception exception);
	}
	
	public static interface DescribeKeysHandler
	{
		public void describeKeysSucceeded(List<KeyPairInfo> keys);
		public void describeKeysFailed(Exception exception);
	}
	
	public static interface RunInstancesHandler
	{
		public void runInstancesSuccessfull(RunInstancesRequest request, Reservation result);
		public void runInstancesFailed(RunInstancesRequest request, Exception exception);
	}
	
	public static interface InitializeSecurityGroupHandler
	{
		public void securityGroupInitializationSuccessfull(String security_group_name, String security_group_id);
		public void securityGroupInitializationFailed(Exception exception);
	}
	
	/**
	 * Used for account attribute queries; success is reported only when exactly one attribute
	 * comes back.
	 */
	public static interface DescribeSingleAttributeHandler
	{
		public void describeAttributeSucceeded(AccountAttribute attribute);
		public void describeAttributeFailed(Exception exception);
	}
	
	
	
	/**
	 * The account decides the client's credentials and region and is also stamped onto every
	 * launch recipe built from its images.
	 */
	public Ec2Controller(AmazonConfiguration account)
	{
		_account = account;
	}
	
	//Returns a Future, which can be used to abort the request
	public Future<?> describeImage(final AmazonAMICloudMachineLaunchRecipe image_id, final DescribeImageHandler handler)
	{
		// Fails at once in the caller's thread, because a null handler would otherwise only show
		// up later inside the async callback, where nobody would see the error.
		if(handler == null)
			throw new NullPointerException("handler");
		return describeImage(image_id, new AsyncHandler<DescribeImagesRequest, DescribeImagesResult>()
		{
			@Override public void onError(Exception exception)
			{
				handler.describeImageFailed(image_id, exception);
			}
			@Override public void onSuccess(DescribeImagesRequest request, DescribeImagesResult result)
			{
				List<Image> images = result.getImages();
				
				// A lookup by one id must return exactly one image; zero (an unknown id) or
				// several are both reported as a failure, never as a success with a null image.
				if(images.size() != 1)
				{
					handler.describeImageFailed(image_id, new IllegalStateException("Received result for " + images.size() + " images"));
					return;
				}
				
				Image image = images.get(0);
				handler.describeImageSuccessful(image_id, image);
			}
		});
	}
	
	/**
	 * Builds a request for the single id held by the recipe and leaves result handling to the
	 * given AsyncHandler, so the public overload only has to adapt callbacks.
	 */
	private Future<DescribeImagesResult> describeImage(AmazonAMICloudMachineLaunchRecipe image_id, AsyncHandler<DescribeImagesRequest, DescribeImagesResult> handler)
	{
		DescribeImagesRequest request = new DescribeImagesRequest();
		request.setImageIds(Collections.singleton(image_id.getId()));
		return getAsyncClient(true).describeImagesAsync(request, handler);
	}
	
	
	
	/**
	 * Every request in this class passes true here; the fail_fast flag is handed unchanged to
	 * Ec2ClientFactory, which picks the matching client.
	 */
	private AmazonEC2Async getAsyncClient(boolean fail_fast)
	{
		return Ec2ClientFactory.getAsyncClient(_account, fail_fast);
	}
	
	/**
	 * Uses the default testcase types from TestcaseType, so the resulting filter covers whichever
	 * of the real browser and HTTP image families those defaults include.
	 */
	public static DescribeImagesRequest createDescribeLoadEngineImagesRequest()
	{
		return createDescribeLoadEngineImagesRequest(Arrays.asList(TestcaseType.getDefaultTypes()));
	}
	
	//Creates a request for obtaining the list of available load engine AMIs of the given testcase types
	public static DescribeImagesRequest createDescribeLoadEngineImagesRequest(Collection<TestcaseType> types)
	{
		// Only images from this one owner account are listed, so images with a matching name from
		// other owners never reach imageToLaunchRecipe.
		DescribeImagesRequest request = new DescribeImagesRequest().withOwners("928695140553");
		
		List<Filter> filters = new ArrayList<>(2);
		
		// Only images in the "available" state are returned, so images that are still pending or
		// have failed are never offered for launch.
		filters.add(new Filter("state", Collections.singletonList("available")));
		
		// With an empty type collection no manifest-location filter is added, and every available
		// image of the owner is returned, to be sorted later by the regex in imageToLaunchRecipe.
		if(!types.isEmpty())
		{
			List<String> possible_locations = new ArrayList<>(3);
			
			// The values use the EC2 filter wildcard; for example, asking for HTTP only yields two
			// patterns, and both types together yield three, which is why the list starts with
			// room for three.
			if(types.contains(TestcaseType.REAL_BROWSER))
				possible_locations.add("*/RealBrowserLoadEngine-*");
			if(types.contains(TestcaseType.HTTP))
			{
				possible_locations.add("*/Private-LoadEngine-*");
				possible_locations.add("*/LoadEngine-*");
			}
			
			filters.add(new Filter("manifest-location", possible_locations));
		}
		
		request.setFilters(filters);
		
		return request;
	}
	
	public Future<?> describeLoadEngineImages(DescribeImagesRequest request, final DescribeLoadEngineImagesHandler handler)
	{
		if(handler == null)
			throw new NullPointerException("handler");
                
		// Accepts any prepared request, usually one from createDescribeLoadEngineImagesRequest, so
		// callers can narrow or widen the filter before sending it.
		return getAsyncClient(true).describeImagesAsync(request, new AsyncHandler<DescribeImagesRequest, DescribeImagesResult>()
		{
			@Override public void onError(Exception exception)
			{
				handler.describeLoadEngineImagesFailed(exception);
			}
			@Override public void onSuccess(DescribeImagesRequest request, DescribeImagesResult result)
			{
				List<Image> images = result.getImages();
				List<AmazonAMICloudMachineLaunchRecipe> descriptors = new ArrayList<>(images.size());
				
				for(Image image: images)
				{
					// Each image is converted with this controller's account, so all returned
					// recipes carry the same account id.
					AmazonAMICloudMachineLaunchRecipe ami = imageToLaunchRecipe(image, _account);
					if(ami == null) //Images which cannot be converted to a launch recipe are skipped
						continue;
					descriptors.add(ami);
				}
				handler.describeLoadEngineImagesSuccessfull(descriptors);
			}
		});
	}
	
	public Future<?> describeSecurityGroups(final DescribeSecurityGroupsHandler handler)
	{
		if(handler == null)
			throw new NullPointerException("handler");
		
		DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest();
		// An empty request describes every security group visible to the client's account and
		// region; the list is passed through as it is.
		return getAsyncClient(true).describeSecurityGroupsAsync(request, new AsyncHandler<DescribeSecurityGroupsRequest, DescribeSecurityGroupsResult>()
		{
			@Override
			public void onError(Exception exception)
			{
				handler.querySecurityGroupsFailed(exception);
			}
			@Override
			public void onSuccess(DescribeSecurityGroupsRequest request, DescribeSecurityGroupsResult result)
			{
				handler.querySecurityGroupsSucceeded(result.getSecurityGroups());
			}
		});
	}
	
	public Future<?> describeKeys(final DescribeKeysHandler handler)
	{
		if(handler == null)
			throw new NullPointerException("handler");
		
		DescribeKeyPairsRequest request = new DescribeKeyPairsRequest();
		// An empty request lists all key pairs of the region; only the KeyPairInfo list is
		// forwarded.
		return getAsyncClient(true).describeKeyPairsAsync(request, new AsyncHandler<DescribeKeyPairsRequest, DescribeKeyPairsResult>()
		{
			@Override
			public void onError(Exception exception)
			{
				handler.describeKeysFailed(exception);
			}
			@Override
			public void onSuccess(DescribeKeyPairsRequest request, DescribeKeyPairsResult result)
			{
				handler.describeKeysSucceeded(result.getKeyPairs());
			}
		});
	}
	
	public Future<?> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler)
	{
		// Adapts the three-way lookup outcome to the two-way public handler: an existing group is
		// reported as it is, and a missing group is created first.
		LoadEngineSecurityGroupHandler wrapper_handler = new LoadEngineSecurityGroupHandler()
		{
			@Override public void securityGroupFound(AmazonEC2Async client, SecurityGroup group)
			{
				handler.securityGroupInitializationSuccessfull(group.getGroupName(), group.getGroupId());
			}
			
			@Override public void noSecurityGroupFound(AmazonEC2Async client)
			{
				String group_id;
				try
				{
					// Runs the create and authorize calls synchronously on the async callback's
					// thread, so the public handler hears nothing until both calls have finished.
					CreateSecurityGroupRequest create_request = new CreateSecurityGroupRequest("WPLoadEngine", TextFactory.getText("CloudAccounts.amazon.security_group_description"));
					CreateSecurityGroupResult create_result = client.createSecurityGroup(create_request);
					
					group_id = create_result.getGroupId();
					
					//Default rules open SSH (port 22), Remote Desktop (port 3389) and the load engine ports (1099-1100), all from anywhere
					client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(group_id).withIpPermissions(getDefaultSecurityGroupPermissions()));
					CloudAccounts.log.out("Created security group " + "WPLoadEngine" + " in region " + _account.getRegion());
				}
				catch(Exception ex)
				{
					// A failure in either the create or the authorize call ends up here, so a
					// group created without its ingress rules is still reported as a failure.
					handler.securityGroupInitializationFailed(ex);
					return;
				}
				// The name passed back is the literal group name, since the create result supplies
				// only the id.
				handler.securityGroupInitializationSuccessfull("WPLoadEngine", group_id);
			}
			
			@Override public void onError(Exception exception)
			{
				handler.securityGroupInitializationFailed(exception);
			}
		};
		
		return manageLoadEngineSecurityGroup(wrapper_handler);
	}
	
	private Future<?> manageLoadEngineSecurityGroup(final LoadEngineSecurityGroupHandler handler)
	{
		final AmazonEC2Async client = getAsyncClient(true);
		// Looks the group up by name rather than listing all groups, so EC2 either returns it or
		// answers with an InvalidGroup.NotFound error instead of an empty list.
		return client.describeSecurityGroupsAsync(new DescribeSecurityGroupsRequest().withGroupNames("WPLoadEngine"),
			new AsyncHandler<DescribeSecurityGroupsRequest, DescribeSecurityGroupsResult>()
			{
				@Override public void onSuccess(DescribeSecurityGroupsRequest request, DescribeSecurityGroupsResult result)
				{
					List<SecurityGroup> groups = result.getSecurityGroups();
					if(groups.isEmpty())
						handler.noSecurityGroupFound(client);
					else
						handler.securityGroupFound(client, groups.get(0));
				}
				@Override public void onError(Exception exception)
				{
					//If the security group was not found, call handler.noSecurityGroupFound(). Otherwise, report a general error.
					if (exception instanceof AmazonServiceException && "InvalidGroup.NotFound".equals(((AmazonServiceException)exception).getErrorCode()))
						handler.noSecurityGroupFound(client);
					else
						handler.onError(exception);
				}
			});
	}

    /**
     * Ensures that all permissions for the default load engine security group are configured correctly.
     *
     * Synchronously requests the load engine security group from the cloud and checks if all required permissions are set.
     * If the group was found and it is missing permissions, all missing permissions are authorized.
     * If the group was not found, it is created with the default permissions.
     *
     * IMPORTANT: This method is blocking the calling thread. If this method is called from the UI thread, the calling method should be run at a later stage.
     */
    public static SecurityGroup configureLoadEngineSecurityGroupSynchronously(final AmazonEC2 client)
    {
        try
        {
            Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - searching for security group: " + "WPLoadEngine");
            // Blocks on the given client; any non-service exception, such as a network failure, is
            // not caught and reaches the caller.
            DescribeSecurityGroupsResult result = client.describeSecurityGroups(new DescribeSecurityGroupsRequest().withGroupNames("WPLoadEngine"));
            List<SecurityGroup> groups = result.getSecurityGroups();
            if(groups.isEmpty())
            {
                Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - no groups found, creating new one");
                return createDefaultLoadEngineSecurityGroup(client);
            }
            else
            {
                SecurityGroup group = groups.get(0);
                Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - found existing group: " + group.getGroupId());
                // An existing group is repaired in place: only the default rules it lacks are
                // added, and extra rules already on the group are left as they are.
                authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(client, group);
                return group;
            }
        }
        catch(AmazonServiceException ase)
        {
            Debug.log.out("Ec2Controller.configureLoadEngineSecurityGroupSynchronously() - AmazonServiceException: " + ase.getErrorCode() + " - " + ase.getMessage());
            //If the security group was not found, create it and continue, otherwise throw the exception further on
            if ("InvalidGroup.NotFound".equals(ase.getErrorCode()))
                return createDefaultLoadEngineSecurityGroup(client);
            // Rethrows every other service error unchanged, so authorization or throttling
            // problems reach the caller with their original error code.
            throw ase;
        }
    }

    private static void authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(final AmazonEC2 client, final SecurityGroup group)
    {
        // Copies the default rules into a mutable list, since the list from
        // getDefaultSecurityGroupPermissions is a fixed-size Arrays.asList view that does not
        // support removeAll.
        List<IpPermission> required_permissions = new ArrayList<>(getDefaultSecurityGroupPermissions());
        required_permissions.removeAll(group.getIpPermissions());

        // Skips the authorize call when nothing is missing, so running this on a fully configured
        // group makes no changes.
        if(!required_permissions.isEmpty())
        {
            client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(group.getGroupId()).withIpPermissions(required_permissions));
            CloudAccounts.log.out("Configured security group " + group.getGroupName() + " with new permissions: " + required_permissions);
        }
    }

    /**
     * Used both when the lookup returns no groups and when it throws InvalidGroup.NotFound.
     * Exceptions from either call reach the caller.
     */
    private static SecurityGroup createDefaultLoadEngineSecurityGroup(final AmazonEC2 client)
    {
        String group_name = "WPLoadEngine";
        CreateSecurityGroupRequest create_request = new CreateSecurityGroupRequest(group_name, TextFactory.getText("CloudAccounts.amazon.security_group_description"));
        CreateSecurityGroupResult create_result = client.createSecurityGroup(create_request);

        String group_id = create_result.getGroupId();

        //Default rules open SSH (port 22), Remote Desktop (port 3389) and the load engine ports (1099-1100), all from anywhere
        client.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(group_id).withIpPermissions(getDefaultSecurityGroupPermissions()));
        CloudAccounts.log.out("Created new security group " + group_name);

        // Returns a locally built SecurityGroup holding only the name and id, not a fresh
        // description from EC2, so fields such as the ingress rules are not filled in.
        return new SecurityGroup().withGroupName(group_name).withGroupId(group_id);
    }

    /**
     * Builds new objects on every call, so callers may change what they get without touching later
     * results. Three TCP rules: port 22, ports 1099 to 1100 inclusive, and port 3389.
     */
    static List<IpPermission> getDefaultSecurityGroupPermissions()
    {
        IpPermission perm_ssh = createIpPermission("tcp", 22, 22, "0.0.0.0/0");
        IpPermission perm_engine = createIpPermission("tcp", 1099, 1100, "0.0.0.0/0");
        IpPermission perm_rdp = createIpPermission("tcp", 3389, 3389, "0.0.0.0/0");

        return Arrays.asList(perm_ssh, perm_engine, perm_rdp);
    }

    /**
     * From and to ports are inclusive bounds of one range; ipranges is a single CIDR block.
     */
    private static IpPermission createIpPermission(String protocol, int fromport, int toport, String ipranges)
    {
            return new IpPermission().withIpProtocol(protocol).withFromPort(fromport).withToPort(toport).withIpRanges(ipranges);
    }

	public void getAccountMaxInstances(final DescribeSingleAttributeHandler handler)
	{		
		DescribeAccountAttributesRequest request = new DescribeAccountAttributesRequest();
		// Asks only for the max-instances attribute, so a well-formed reply holds exactly one
		// AccountAttribute, and its values carry the limit.
		request.setAttributeNames(Collections.singleton("max-instances"));
		getAsyncClient(true).describeAccountAttributesAsync(request, new AsyncHandler<DescribeAccountAttributesRequest, DescribeAccountAttributesResult>()
		{
			@Override public void onError(Exception exception)
			{
				handler.describeAttributeFailed(exception);
			}
			@Override public void onSuccess(DescribeAccountAttributesRequest request, DescribeAccountAttributesResult result)
			{
				List<AccountAttribute> attribs = result.getAccountAttributes();
				
				// Any other count, including zero, is turned into a failure, so
				// describeAttributeSucceeded always receives a non-null attribute.
				if(attribs.size() != 1)
				{
					handler.describeAttributeFailed(new Exception("Unexpected result size: " + attribs.size()));
					return;
				}
				
				AccountAttribute attrib = attribs.get(0);
				handler.describeAttributeSucceeded(attrib);
			}
		});
	}
	
	
	/**
	 * Returns null for any image that is not a usable load engine: location does not match,
	 * version is not all numeric, or it is a 64-bit HTTP image while those are hidden in the
	 * system properties.
	 */
	public static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(Image image, AmazonConfiguration account)
	{
		// e.g. 123456789879/LoadEngine-3.6.4
		String location = image.getImageLocation();
		// find() searches anywhere in the location, so text after the version is ignored. For
		// example, "123456789879/LoadEngine-3.6.4-beta" still matches, with version "3.6.4", and
		// "x/LoadEngine-3" fails because the version needs at least one dot.
		Matcher matcher = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(location);            
		if(!matcher.find())
                {
			return null;
                }
		
		// The recipe belongs to the account that lists it, not to the image's owner.
		AmazonAMICloudMachineLaunchRecipe descriptor = new AmazonAMICloudMachineLaunchRecipe(account.getAccountId());
		
		descriptor.setName(matcher.group(GROUP_INDEX_NAME));
		descriptor.setId(image.getImageId());
		
		//version to parse:
		// --1.2.3.4
		// --1.2.3
		// --1.2
		Version version = new Version(matcher.group(GROUP_INDEX_VERSION));
		
		//don't add the AMI to the list if the version format does not match the expected format
		if(!version.isAllNumeric())
                {
			return null;
                }
		
		descriptor.setSoftwareVersion(version);
		
		// isPublic() returns a Boolean that may be null; comparing with Boolean.TRUE counts null
		// as not public instead of throwing when unboxed.
		descriptor.setPublic(Boolean.TRUE.equals(image.isPublic()));
		
		String arch = image.getArchitecture();
		
		// The real browser marker in the name takes priority over architecture, so such images are
		// never hidden by the 64-bit setting and always get the C3 xlarge type.
		if(matcher.group(GROUP_INDEX_REAL_BROWSER) != null)
		{
			descriptor.setInstanceType(InstanceType.C3Xlarge.toString());
			descriptor.setTestcaseType(TestcaseType.REAL_BROWSER);
		}
		else if("x86_64".equals(arch))
		{
			//64-bit load engine images are only listed when enabled in the system properties
			if(!SystemProperties.getInstance().getShow64bitAmazonImages())
                        {
				return null;
                        }				
			
			// Each image family is paired with a fixed instance type, C1 medium for 32-bit and M1
			// large for 64-bit HTTP engines, and a launch from this recipe uses that type.
			descriptor.setInstanceType(InstanceType.M1Large.toString());
			descriptor.setTestcaseType(TestcaseType.HTTP);
		}
		else
		{
			//32-bit load engine
			descriptor.setInstanceType(InstanceType.C1Medium.toString());
			descriptor.setTestcaseType(TestcaseType.HTTP);
		}
		
		return descriptor;
	}
	
	
	/**
	 * Group 1 is the name after the slash, group 2 is "RealBrowser" or null, and group 3 is the
	 * dotted version. For example, ".../Private-RealBrowserLoadEngine-x64-2.1" gives
	 * "Private-RealBrowserLoadEngine-x64-2.1", "RealBrowser" and "2.1".
	 */
	private static final Pattern LOAD_ENGINE_AMI_SOURCE_PATTERN = Pattern.compile("/((?:Private-)?(RealBrowser)?LoadEngine-(?:x64-)?((?:\\d+\\.)+\\d+))");
	private static final int GROUP_INDEX_NAME = 1;
	private static final int GROUP_INDEX_REAL_BROWSER = 2;
	private static final int GROUP_INDEX_VERSION = 3;
	
	
	
	/**
	 * Set once in the constructor; used by getAsyncClient for every request and to stamp the
	 * account id onto converted recipes.
	 */
	protected final AmazonConfiguration _account;
	
	
	/**
	 * Splits the lookup's outcome into found, absent and failed, so a caller can choose what to do
	 * when the group is absent; the client is passed along so follow-up calls use the same account
	 * and region.
	 */
	private interface LoadEngineSecurityGroupHandler
	{
		public void securityGroupFound(AmazonEC2Async client, SecurityGroup group);
		public void noSecurityGroupFound(AmazonEC2Async client);
		public void onError(Exception exception);
	}
}
