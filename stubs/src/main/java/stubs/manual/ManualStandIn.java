package stubs.manual;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the online manual (docs.webperformance.com) as far as the
 * assistant's manual search reads it: the MkDocs search index
 * {@code GET /search/search_index.json}. It is one small HTTP server on
 * 127.0.0.1 that serves a small index of its own ({@code search_index.json}
 * beside this class: a few pages on extractors, datasources, cookies and
 * think time); any other path gets 404.
 * <p>
 * To point the program at it (e.g. on port 8766), start the JVM with
 * {@code -DAsmAssistant.manual.indexUrl=http://127.0.0.1:8766/search/search_index.json}.
 */
public class ManualStandIn
{
	/** The path the manual serves its search index at. */
	public static final String INDEX_PATH = "/search/search_index.json";

	public ManualStandIn(int port)
	{
		_port = port;
	}

	/**
	 * Starts listening on 127.0.0.1.
	 */
	public void start() throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
		_server.createContext("/", this::handle);
		_server.start();
		_port = _server.getAddress().getPort();
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * @return the URL the manual index setting takes, e.g. http://127.0.0.1:8766/search/search_index.json
	 */
	public String getIndexUrl()
	{
		return "http://127.0.0.1:" + _port + INDEX_PATH;
	}

	public void stop()
	{
		if (_server != null)
		{
			_server.stop(0);
			_server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			if (!"GET".equals(exchange.getRequestMethod()) || !INDEX_PATH.equals(exchange.getRequestURI().getPath()))
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] index;
			try (InputStream in = ManualStandIn.class.getResourceAsStream("search_index.json"))
			{
				index = in.readAllBytes();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, index.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(index);
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		ManualStandIn standIn = new ManualStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		standIn.start();
		System.out.println(standIn.getIndexUrl());
	}

	private int _port;
	private HttpServer _server;
}
