package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves a file at a URL of the recording proxy, e.g. the root certificate for browsers to
 * install: a request for the host, path and query is answered with the file's content.
 */
public class FileDownloadIntercept implements ProxyIntercept
{
	/**
	 * @param host_path_query the host, path and query of the URL, e.g. "recorder/rootca.cer"
	 * @param file the file to serve
	 * @param usages how many times the file is served at most
	 * @param any_protocol true to serve it at the https URL as well as the http one
	 */
	public FileDownloadIntercept(String host_path_query, File file, int usages, boolean any_protocol)
	{
		_host_path_query = host_path_query;
		_file = file;
		_max_usages = usages;
		_any_protocol = any_protocol;
	}

	@Override
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		if (secure && !_any_protocol)
			return null;
		String url = request.getFullURL(secure);
		String prefix = (secure ? "https://" : "http://") + _host_path_query;
		if (!url.equals(prefix) && !url.startsWith(prefix + "?"))
			return null;
		synchronized (this)
		{
			if (_usages >= _max_usages)
				return null;
			_usages++;
		}
		try
		{
			byte[] content = Files.readAllBytes(_file.toPath());
			byte[] status = "HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1);
			byte[] headers = ("Content-Type: " + getContentType() + "\r\n"
			                  + "Content-Disposition: attachment; filename=\"" + _file.getName() + "\"\r\n"
			                  + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			return new HttpResponse(new StatusLine(status, 0, status.length), new HeaderSet(headers, 0, headers.length),
			                        new MessageBody(content, 0, content.length));
		}
		catch (IOException | com.dalvinia.net.http.parsing.ParsingException e)
		{
			Debug.log.out("FileDownloadIntercept - unable to serve " + _file, e);
			return null;
		}
	}

	private String getContentType()
	{
		String name = _file.getName().toLowerCase();
		if (name.endsWith(".cer") || name.endsWith(".crt"))
			return "application/x-x509-ca-cert";
		if (name.endsWith(".pem"))
			return "application/x-pem-file";
		return "application/octet-stream";
	}

	private final String _host_path_query;
	private final File _file;
	private final int _max_usages;
	private final boolean _any_protocol;
	private int _usages;
}
