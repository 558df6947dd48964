package stubs.ec2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for AWS EC2 as far as the load tester's cloud engines use it: one small HTTP
 * server on 127.0.0.1 that answers the EC2 query API (form-encoded {@code Action=...} requests,
 * XML answers in the EC2 namespace, errors as {@code Response/Errors/Error} with Code and Message,
 * as the AWS SDK reads them). It keeps the images, security groups, key pairs and instances in
 * memory; no instance really starts.
 * <p>
 * Actions: DescribeImages (owner, image ids and the filters state and manifest-location, with
 * {@code *} wildcards), DescribeSecurityGroups, CreateSecurityGroup, AuthorizeSecurityGroupIngress,
 * DescribeKeyPairs, DescribeAccountAttributes (max-instances), RunInstances (with DryRun) and
 * CreateTags. It holds the load engine images of owner 928695140553 (a 32-bit HTTP engine, a 64-bit
 * one and a real-browser one), one image that is no load engine, and the key pair {@code engines}.
 * <p>
 * Errors, driven by the request: a missing access key in the signature, or one containing
 * {@code DENY}: 401 AuthFailure; an access key containing {@code READONLY}: 403
 * UnauthorizedOperation for every action that changes something (also as the answer of a dry
 * run); a dry run that would succeed: 412 DryRunOperation; an unknown image, key pair or group:
 * InvalidAMIID.NotFound, InvalidKeyPair.NotFound, InvalidGroup.NotFound; more instances than the
 * limit ({@link #setInstanceLimit}, 20 unless set) allows: InstanceLimitExceeded.
 * <p>
 * To point the program at it (e.g. on port 8767), start the JVM with
 * {@code -DAmazonRegion.endpoint=http://127.0.0.1:8767}; any access key and secret key do.
 */
public class Ec2StandIn
{
	public static final String OWNER = "928695140553";
	public static final String KEY_PAIR = "engines";

	private static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,]*)/");

	public Ec2StandIn(int port)
	{
		_port = port;
		addImage("ami-0a1b2c3d", OWNER + "/LoadEngine-6.8.1", "i386");
		addImage("ami-1b2c3d4e", OWNER + "/LoadEngine-x64-6.8.1", "x86_64");
		addImage("ami-2c3d4e5f", OWNER + "/RealBrowserLoadEngine-6.8.1", "x86_64");
		addImage("ami-3d4e5f60", OWNER + "/Storefront-2.0", "x86_64");
		_key_pairs.add(KEY_PAIR);
	}

	/**
	 * Starts listening on 127.0.0.1.
	 */
	public void start() throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
		_executor = Executors.newCachedThreadPool();
		_server.setExecutor(_executor);
		_server.createContext("/", this::handle);
		_server.start();
		_port = _server.getAddress().getPort();
	}

	/**
	 * @return the URL the endpoint setting takes, e.g. http://127.0.0.1:8767
	 */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + _port;
	}

	public void stop()
	{
		if (_server != null)
		{
			_server.stop(0);
			_executor.shutdownNow();
			_server = null;
		}
	}

	/**
	 * Sets how many instances the account may run.
	 */
	public synchronized void setInstanceLimit(int limit)
	{
		_instance_limit = limit;
	}

	/**
	 * @return the names of the security groups
	 */
	public synchronized List<String> getSecurityGroupNames()
	{
		List<String> names = new ArrayList<>();
		for (Map<String, String> group : _groups.values())
			names.add(group.get("name"));
		return names;
	}

	/**
	 * @return the tags of the instance, by key, or null if there is no such instance
	 */
	public synchronized Map<String, String> getTags(String instance_id)
	{
		Map<String, String> instance = _instances.get(instance_id);
		if (instance == null)
			return null;
		Map<String, String> tags = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : instance.entrySet())
			if (entry.getKey().startsWith("tag:"))
				tags.put(entry.getKey().substring(4), entry.getValue());
		return tags;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange; InputStream in = exchange.getRequestBody())
		{
			answer(exchange, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private void answer(HttpExchange exchange, String body) throws IOException
	{
		try
		{
			Map<String, String> params = parse(body);
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				params.putAll(parse(query));
			String action = params.getOrDefault("Action", "");
			String key = accessKey(exchange);
			if (key == null || key.isEmpty() || key.contains("DENY"))
			{
				error(exchange, 401, "AuthFailure", "AWS was not able to validate the provided access credentials");
				return;
			}
			boolean changes = !action.startsWith("Describe");
			boolean dry_run = "true".equals(params.get("DryRun"));
			if (changes && key.contains("READONLY"))
			{
				error(exchange, 403, "UnauthorizedOperation", "You are not authorized to perform this operation.");
				return;
			}
			synchronized (this)
			{
				String answer;
				switch (action)
				{
					case "DescribeImages": answer = describeImages(params); break;
					case "DescribeSecurityGroups": answer = describeSecurityGroups(params); break;
					case "CreateSecurityGroup": answer = createSecurityGroup(params); break;
					case "AuthorizeSecurityGroupIngress": answer = authorizeIngress(params); break;
					case "DescribeKeyPairs": answer = describeKeyPairs(); break;
					case "DescribeAccountAttributes": answer = describeAccountAttributes(); break;
					case "RunInstances": answer = runInstances(params, dry_run); break;
					case "CreateTags": answer = createTags(params); break;
					default: throw new Ec2Error(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
				}
				if (dry_run)
					throw new Ec2Error(412, "DryRunOperation", "Request would have succeeded, but DryRun flag is set.");
				send(exchange, 200, "<" + action + "Response xmlns=\"" + NAMESPACE + "\"><requestId>" + UUID.randomUUID() + "</requestId>"
					+ answer + "</" + action + "Response>");
			}
		}
		catch (Ec2Error e)
		{
			error(exchange, e._status, e._code, e.getMessage());
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			error(exchange, 500, "InternalError", String.valueOf(e));
		}
	}

	// ---- actions ------------------------------------------------------------

	private String describeImages(Map<String, String> params)
	{
		List<String> ids = list(params, "ImageId.");
		List<String> owners = list(params, "Owner.");
		Map<String, List<String>> filters = new LinkedHashMap<>();
		for (int i = 1; params.containsKey("Filter." + i + ".Name"); i++)
			filters.put(params.get("Filter." + i + ".Name"), list(params, "Filter." + i + ".Value."));
		StringBuilder items = new StringBuilder();
		for (Map<String, String> image : _images.values())
		{
			if (!ids.isEmpty() && !ids.contains(image.get("id")))
				continue;
			if (!owners.isEmpty() && !owners.contains(OWNER))
				continue;
			boolean matches = true;
			for (Map.Entry<String, List<String>> filter : filters.entrySet())
			{
				String value = "state".equals(filter.getKey()) ? "available" : image.get(filter.getKey());
				boolean any = false;
				for (String pattern : filter.getValue())
					any |= value != null && value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
				matches &= any;
			}
			if (matches)
				items.append("<item><imageId>").append(image.get("id")).append("</imageId><imageLocation>").append(image.get("manifest-location"))
					.append("</imageLocation><imageState>available</imageState><imageOwnerId>").append(OWNER).append("</imageOwnerId><isPublic>true</isPublic><architecture>")
					.append(image.get("architecture")).append("</architecture><imageType>machine</imageType><name>").append(image.get("manifest-location").substring(OWNER.length() + 1))
					.append("</name></item>");
		}
		for (String id : ids)
			if (!_images.containsKey(id))
				throw new Ec2Error(400, "InvalidAMIID.NotFound", "The image id '[" + id + "]' does not exist");
		return "<imagesSet>" + items + "</imagesSet>";
	}

	private String describeSecurityGroups(Map<String, String> params)
	{
		List<String> names = list(params, "GroupName.");
		StringBuilder items = new StringBuilder();
		for (String name : names)
			if (!getSecurityGroupNames().contains(name))
				throw new Ec2Error(400, "InvalidGroup.NotFound", "The security group '" + name + "' does not exist in default VPC");
		for (Map<String, String> group : _groups.values())
		{
			if (!names.isEmpty() && !names.contains(group.get("name")))
				continue;
			items.append("<item><ownerId>123456789012</ownerId><groupId>").append(group.get("id")).append("</groupId><groupName>").append(group.get("name"))
				.append("</groupName><groupDescription>").append(xml(group.get("description"))).append("</groupDescription><ipPermissions>")
				.append(group.getOrDefault("permissions", "")).append("</ipPermissions></item>");
		}
		return "<securityGroupInfo>" + items + "</securityGroupInfo>";
	}

	private String createSecurityGroup(Map<String, String> params)
	{
		String name = params.get("GroupName");
		if (getSecurityGroupNames().contains(name))
			throw new Ec2Error(400, "InvalidGroup.Duplicate", "The security group '" + name + "' already exists for VPC 'vpc-0default'");
		String id = "sg-" + hex(17);
		Map<String, String> group = new LinkedHashMap<>();
		group.put("id", id);
		group.put("name", name);
		group.put("description", params.getOrDefault("GroupDescription", ""));
		_groups.put(id, group);
		return "<return>true</return><groupId>" + id + "</groupId>";
	}

	private String authorizeIngress(Map<String, String> params)
	{
		Map<String, String> group = _groups.get(params.get("GroupId"));
		if (group == null)
			throw new Ec2Error(400, "InvalidGroup.NotFound", "The security group '" + params.get("GroupId") + "' does not exist");
		StringBuilder permissions = new StringBuilder(group.getOrDefault("permissions", ""));
		for (int i = 1; params.containsKey("IpPermissions." + i + ".IpProtocol"); i++)
		{
			String prefix = "IpPermissions." + i + ".";
			permissions.append("<item><ipProtocol>").append(params.get(prefix + "IpProtocol")).append("</ipProtocol><fromPort>").append(params.get(prefix + "FromPort"))
				.append("</fromPort><toPort>").append(params.get(prefix + "ToPort")).append("</toPort><ipRanges>");
			for (String range : list(params, prefix + "IpRanges."))
				permissions.append("<item><cidrIp>").append(range).append("</cidrIp></item>");
			permissions.append("</ipRanges></item>");
		}
		group.put("permissions", permissions.toString());
		return "<return>true</return>";
	}

	private String describeKeyPairs()
	{
		StringBuilder items = new StringBuilder();
		for (String name : _key_pairs)
			items.append("<item><keyName>").append(name).append("</keyName><keyFingerprint>1f:51:ae:28:bf:89:e9:d8:1f:25:5d:37:2d:7d:b8:ca:9f:f5:f1:6f</keyFingerprint></item>");
		return "<keySet>" + items + "</keySet>";
	}

	private String describeAccountAttributes()
	{
		return "<accountAttributeSet><item><attributeName>max-instances</attributeName><attributeValueSet><item><attributeValue>" + _instance_limit
			+ "</attributeValue></item></attributeValueSet></item></accountAttributeSet>";
	}

	private String runInstances(Map<String, String> params, boolean dry_run)
	{
		String image = params.get("ImageId");
		if (!_images.containsKey(image))
			throw new Ec2Error(400, "InvalidAMIID.NotFound", "The image id '[" + image + "]' does not exist");
		String key = params.get("KeyName");
		if (key != null && !_key_pairs.contains(key))
			throw new Ec2Error(400, "InvalidKeyPair.NotFound", "The key pair '" + key + "' does not exist");
		String group_id = params.get("SecurityGroupId.1");
		if (group_id != null && !_groups.containsKey(group_id))
			throw new Ec2Error(400, "InvalidGroup.NotFound", "The security group '" + group_id + "' does not exist");
		int min = Integer.parseInt(params.getOrDefault("MinCount", "1"));
		int max = Integer.parseInt(params.getOrDefault("MaxCount", "1"));
		int available = _instance_limit - _instances.size();
		if (available < min)
			throw new Ec2Error(400, "InstanceLimitExceeded", "You have requested more instances (" + min + ") than your current instance limit of "
				+ _instance_limit + " allows for the specified instance type. Please visit http://aws.amazon.com/contact-us/ec2-request to request an adjustment to this limit.");
		if (dry_run)
			return "";
		String reservation = "r-" + hex(17);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < Math.min(max, available); i++)
		{
			String id = "i-" + hex(17);
			Map<String, String> instance = new LinkedHashMap<>();
			instance.put("image", image);
			_instances.put(id, instance);
			items.append("<item><instanceId>").append(id).append("</instanceId><imageId>").append(image)
				.append("</imageId><instanceState><code>0</code><name>pending</name></instanceState><instanceType>").append(params.get("InstanceType"))
				.append("</instanceType>").append(key == null ? "" : "<keyName>" + key + "</keyName>").append("<amiLaunchIndex>").append(i).append("</amiLaunchIndex></item>");
		}
		return "<reservationId>" + reservation + "</reservationId><ownerId>123456789012</ownerId><groupSet/><instancesSet>" + items + "</instancesSet>";
	}

	private String createTags(Map<String, String> params)
	{
		for (String id : list(params, "ResourceId."))
		{
			Map<String, String> instance = _instances.get(id);
			if (instance == null)
				throw new Ec2Error(400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
			for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++)
				instance.put("tag:" + params.get("Tag." + i + ".Key"), params.getOrDefault("Tag." + i + ".Value", ""));
		}
		return "<return>true</return>";
	}

	// ---- the wire -----------------------------------------------------------

	private void addImage(String id, String location, String architecture)
	{
		Map<String, String> image = new LinkedHashMap<>();
		image.put("id", id);
		image.put("manifest-location", location);
		image.put("architecture", architecture);
		_images.put(id, image);
	}

	/** The access key id of the request's signature (AWS signature 4). */
	private static String accessKey(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null)
			return null;
		Matcher matcher = CREDENTIAL.matcher(authorization);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> parse(String form)
	{
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The values of the numbered parameters prefix1, prefix2... */
	private static List<String> list(Map<String, String> params, String prefix)
	{
		List<String> values = new ArrayList<>();
		for (int i = 1; params.containsKey(prefix + i); i++)
			values.add(params.get(prefix + i));
		for (int i = 1; params.containsKey(prefix + i + ".CidrIp"); i++)
			values.add(params.get(prefix + i + ".CidrIp"));
		return values;
	}

	private static String hex(int length)
	{
		return UUID.randomUUID().toString().replace("-", "").substring(0, length);
	}

	private static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
	{
		send(exchange, status, "<Response><Errors><Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error></Errors><RequestID>"
			+ UUID.randomUUID() + "</RequestID></Response>");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException
	{
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** An error EC2 answers with. */
	private static class Ec2Error extends RuntimeException
	{
		Ec2Error(int status, String code, String message)
		{
			super(message);
			_status = status;
			_code = code;
		}

		final int _status;
		final String _code;
	}

	/**
	 * Runs the stand-in until the process is killed.
	 *
	 * @param args the port (default 8767)
	 */
	public static void main(String[] args) throws IOException
	{
		Ec2StandIn standIn = new Ec2StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8767);
		standIn.start();
		System.out.println(standIn.getBaseUrl());
	}

	private int _port;
	private HttpServer _server;
	private ExecutorService _executor;
	private int _instance_limit = 20;
	private final Map<String, Map<String, String>> _images = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> _groups = new LinkedHashMap<>();
	private final List<String> _key_pairs = new ArrayList<>();
	private final Map<String, Map<String, String>> _instances = new LinkedHashMap<>();
}
