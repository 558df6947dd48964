package com.webperformance.wptwebservice;

import com.aldelix.util.Debug;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;

/**
 * The load tester's local web service hub: one HTTP server on 127.0.0.1 that the
 * plug-ins add their handlers to (the AI Assistant adds its MCP handler under /mcp).
 * The load tester starts it when its workbench starts ({@link #start()}); until then
 * {@link #getInstance()} answers null. The port is the system property
 * {@value #PORT_PROPERTY}; when it is not set the hub takes any free port.
 */
public class WebServiceHub {

	public static final String PORT_PROPERTY = "WebServiceHub.port";

	/**
	 * @return the running hub, or null if the load tester has not started it (yet).
	 */
	public static synchronized WebServiceHub getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts the hub on 127.0.0.1 and the port of {@value #PORT_PROPERTY}.
	 * 
	 * @return the running hub
	 */
	public static synchronized WebServiceHub start() throws Exception {
		if (INSTANCE == null) {
			WebServiceHub hub = new WebServiceHub(Integer.getInteger(PORT_PROPERTY, 0));
			hub._server.start();
			INSTANCE = hub;
			Debug.log.out("WebServiceHub.start() - listening on " + hub.getUrl());
		}
		return INSTANCE;
	}

	/**
	 * Stops the hub and the handlers added to it.
	 */
	public static synchronized void shutdown() {
		if (INSTANCE != null) {
			try {
				INSTANCE._server.stop();
				Debug.log.out("WebServiceHub.shutdown() - stopped");
			} catch (Exception e) {
				Debug.log.out("WebServiceHub.shutdown() - failed to stop", e);
			}
			INSTANCE = null;
		}
	}

	private WebServiceHub(int port) {
		_server = new Server();
		_connector = new ServerConnector(_server);
		_connector.setHost("127.0.0.1");
		_connector.setPort(port);
		_server.addConnector(_connector);
		_server.setHandler(_handlers);
	}

	/**
	 * Adds a handler; it gets every request that the handlers added before have not handled.
	 */
	public void addHandler(Handler handler) {
		_handlers.addHandler(handler);
	}

	/**
	 * @return the base URL of the hub, e.g. http://127.0.0.1:8642
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + _connector.getLocalPort();
	}

	private static WebServiceHub INSTANCE = null;

	private final Server _server;
	private final ServerConnector _connector;
	private final HandlerCollection _handlers = new HandlerCollection(true);
}
