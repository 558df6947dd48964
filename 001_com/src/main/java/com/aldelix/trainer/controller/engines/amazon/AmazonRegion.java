package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The Amazon EC2 regions load engines can be launched in. An account is configured for one region;
 * its EC2 endpoint comes from the region ({@code ec2.<region>.amazonaws.com}), unless the system
 * property {@value #ENDPOINT_PROPERTY} names another endpoint (e.g. {@code http://127.0.0.1:8767})
 * for all regions.
 */
public enum AmazonRegion implements CloudDatacenter
{
	AZ_REGION_US("us", "US East (N. Virginia)", Regions.US_EAST_1),
	AZ_REGION_US_OHIO("us-ohio", "US East (Ohio)", Regions.US_EAST_2),
	AZ_REGION_US_WEST("us-west", "US West (N. California)", Regions.US_WEST_1),
	AZ_REGION_US_OREGON("us-oregon", "US West (Oregon)", Regions.US_WEST_2),
	AZ_REGION_CANADA("ca", "Canada (Central)", Regions.CA_CENTRAL_1),
	AZ_REGION_SOUTH_AMERICA("sa", "South America (Sao Paulo)", Regions.SA_EAST_1),
	AZ_REGION_EU("eu", "EU (Ireland)", Regions.EU_WEST_1),
	AZ_REGION_EU_LONDON("eu-london", "EU (London)", Regions.EU_WEST_2),
	AZ_REGION_EU_FRANKFURT("eu-frankfurt", "EU (Frankfurt)", Regions.EU_CENTRAL_1),
	AZ_REGION_ASIA_SINGAPORE("ap", "Asia Pacific (Singapore)", Regions.AP_SOUTHEAST_1),
	AZ_REGION_ASIA_SYDNEY("ap-sydney", "Asia Pacific (Sydney)", Regions.AP_SOUTHEAST_2),
	AZ_REGION_ASIA_TOKYO("ap-tokyo", "Asia Pacific (Tokyo)", Regions.AP_NORTHEAST_1),
	AZ_REGION_ASIA_MUMBAI("ap-mumbai", "Asia Pacific (Mumbai)", Regions.AP_SOUTH_1);

	/** The system property naming the EC2 endpoint of every region instead of Amazon's. */
	public static final String ENDPOINT_PROPERTY = "AmazonRegion.endpoint";

	AmazonRegion(String id, String name, Regions region)
	{
		_id = id;
		_name = name;
		_region = region;
	}

	/**
	 * @return the identifier the account configurations keep
	 */
	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * @return the EC2 endpoint of the region
	 */
	public String getHostname()
	{
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (endpoint != null && !endpoint.isEmpty())
			return endpoint;
		return "ec2." + _region.getName() + ".amazonaws.com";
	}

	public Region getAWSRegion()
	{
		return Region.getRegion(_region);
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * @param id the identifier of a region ({@link #getId()})
	 * @throws IllegalArgumentException if no region has the identifier
	 */
	public static AmazonRegion getRegion(String id)
	{
		for (AmazonRegion region : values())
		{
			if (region._id.equals(id))
				return region;
		}
		throw new IllegalArgumentException("Unknown Amazon region: " + id);
	}

	private final String _id;
	private final String _name;
	private final Regions _region;
}
