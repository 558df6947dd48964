package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets the requests to some hosts pass through the recording proxy without being recorded: it
 * fetches them from their servers itself and answers the browser with their responses.
 * <p>
 * A host passes through when it is in a denied domain, or when allowed domains are given and it is
 * in none of them; a domain names the host and its sub domains. The shared instance lets every
 * host be recorded.
 */
public class HostPassThroughIntercept implements ProxyIntercept
{
	private HostPassThroughIntercept(Set<String> allow, Set<String> deny)
	{
		_allow = allow == null ? null : new HashSet<String>(allow);
		_deny = deny == null ? new HashSet<String>() : new HashSet<String>(deny);
	}

	public static synchronized HostPassThroughIntercept getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new HostPassThroughIntercept(null, null);
		return INSTANCE;
	}

	/**
	 * @param allow the domains recorded, or null for all
	 * @param deny the domains not recorded, or null for none
	 */
	public static HostPassThroughIntercept newDomainFilter(Set<String> allow, Set<String> deny)
	{
		return new HostPassThroughIntercept(allow, deny);
	}

	@Override
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		byte[] host_bytes = request.getHeaders().getHostBytes();
		if (host_bytes == null || !passesThrough(new String(host_bytes, StandardCharsets.ISO_8859_1)))
			return null;
		try
		{
			return fetch(request, secure);
		}
		catch (Exception e)
		{
			Debug.log.out("HostPassThroughIntercept.getResponse() - " + request.getFullURL(secure), e);
			return null;
		}
	}

	private boolean passesThrough(String host)
	{
		host = host.toLowerCase();
		if (inDomains(host, _deny))
			return true;
		return _allow != null && !inDomains(host, _allow);
	}

	private static boolean inDomains(String host, Set<String> domains)
	{
		for (String domain : domains)
		{
			String d = domain.toLowerCase();
			if (d.startsWith("."))
				d = d.substring(1);
			if (host.equals(d) || host.endsWith("." + d))
				return true;
		}
		return false;
	}

	private static HttpResponse fetch(HttpRequest request, boolean secure) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getFullURL(secure)).openConnection(Proxy.NO_PROXY);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(request.getRequestLine().getMethod().toString());
		HeaderSet headers = request.getHeaders();
		for (int i = 0; i < headers.getNumberHeaders(); i++)
		{
			String name = headers.getHeaderName(i);
			if (!name.equalsIgnoreCase("Host") && !name.toLowerCase().startsWith("proxy-") && !name.equalsIgnoreCase("Content-Length"))
				connection.addRequestProperty(name, headers.getHeaderValue(i));
		}
		MessageBody body = request.getBody();
		if (body != null && body.getLength() > 0)
		{
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.peekBytes(), 0, body.getLength());
			}
		}
		int status = connection.getResponseCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream())
		{
			if (in != null)
				in.transferTo(content);
		}
		catch (IOException e)
		{
			Debug.log.out("HostPassThroughIntercept.fetch() - no body: " + e.getMessage());
		}
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			String name = header.getKey();
			if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Content-Length")
			    || name.equalsIgnoreCase("Connection"))
				continue;
			for (String value : header.getValue())
				head.append(name).append(": ").append(value).append("\r\n");
		}
		head.append("Content-Length: ").append(content.size()).append("\r\n\r\n");
		String reason = connection.getResponseMessage() == null ? "" : connection.getResponseMessage();
		byte[] line = ("HTTP/1.1 " + status + " " + reason + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] header_bytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] body_bytes = content.toByteArray();
		return new HttpResponse(new StatusLine(line, 0, line.length), new HeaderSet(header_bytes, 0, header_bytes.length),
		                        new MessageBody(body_bytes, 0, body_bytes.length));
	}

	private final Set<String> _allow;
	private final Set<String> _deny;
	private static HostPassThroughIntercept INSTANCE;
}
