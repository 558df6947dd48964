package com.dalvinia.trainer.asm.assistant;

import com.aldelix.util.Debug;
import com.webperformance.wptwebservice.WebServiceHub;
import com.dalvinia.trainer.asm.assistant.mcp.McpHandler;
import com.dalvinia.trainer.asm.assistant.mcp.McpServer;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	private volatile boolean registrationComplete = false;
	
	private volatile McpHandler mcpHandler = null;
	
	private volatile McpServer mcpServer = null;


	@Override
	public void start(BundleContext context) throws Exception {

		Debug.log.out("WpiAsmAssistant: Bundle starting...");
		
		// The WebServiceHub may not exist yet, so poll for it once per second in the background
		Thread registrationThread = new Thread(() -> {
			int attempts = 0;
			int maxAttempts = 30;
			
			while (!registrationComplete && attempts < maxAttempts) {
				try {
					WebServiceHub hub = WebServiceHub.getInstance();
					if (hub != null) {
						registerMcpHandler(hub);
						registrationComplete = true;
						return;
					} else {
						attempts++;
						if (attempts < maxAttempts) {
							Debug.log.out("WpiAsmAssistant: Waiting for WebServiceHub... (attempt " + attempts + ")");
							Thread.sleep(1000);
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Debug.log.out("WpiAsmAssistant: Registration thread interrupted.");
					return;
				} catch (Exception e) {
					Debug.log.out("WpiAsmAssistant: Error during registration attempt: " + e.getMessage());
					attempts++;
					if (attempts < maxAttempts) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
							Debug.log.out("WpiAsmAssistant: Registration thread interrupted.");
							return;
						}
					}
				}
			}
			
			if (!registrationComplete) {
				Debug.log.out("WpiAsmAssistant: WARNING - Failed to register MCP handler after " + maxAttempts + " attempts.");
			}
		}, "WpiAsmAssistant-Registration");
		registrationThread.setDaemon(true);
		registrationThread.start();
		
		Debug.log.out("WpiAsmAssistant: Bundle started, MCP registration pending...");
	}

	@Override
	public void stop(BundleContext context) throws Exception {

		Debug.log.out("WpiAsmAssistant: Bundle stopping...");
		
		if (mcpServer != null) {
			try {
				mcpServer.stop();
				Debug.log.out("WpiAsmAssistant: MCP server stopped.");
			} catch (Exception e) {
				Debug.log.out("WpiAsmAssistant: Error stopping MCP server: " + e.getMessage());
			}
			mcpServer = null;
		}
		
		if (mcpHandler != null) {
			try {
				mcpHandler.stop();
				Debug.log.out("WpiAsmAssistant: MCP handler stopped successfully.");
			} catch (Exception e) {
				Debug.log.out("WpiAsmAssistant: Error stopping MCP handler: " + e.getMessage());
			}
			mcpHandler = null;
		}
		
		registrationComplete = false;
		Debug.log.out("WpiAsmAssistant: Bundle stopped.");
	}
	
	private void registerMcpHandler(WebServiceHub hub) {

		Debug.log.out("WpiAsmAssistant: Registering MCP handler with WebServiceHub...");
		
		McpToolRegistry toolRegistry = McpToolFactory.createRegistry();
		
		mcpHandler = new McpHandler(toolRegistry);
		hub.addHandler(mcpHandler);
		
		Debug.log.out("WpiAsmAssistant: MCP handler registered successfully with " + 
		              toolRegistry.getToolCount() + " tools. Listening on /mcp/");
		
		startMcpServer(toolRegistry);
	}
	
	private void startMcpServer(McpToolRegistry toolRegistry) {
		
		try {
			mcpServer = new McpServer(toolRegistry);
			mcpServer.start();
			Debug.log.out("WpiAsmAssistant: MCP server available at " + mcpServer.getServerUrl());
			Debug.log.out("WpiAsmAssistant: Connect Claude Code with: claude mcp add --transport http loadtester " + mcpServer.getServerUrl());
		} catch (Exception e) {
			Debug.log.out("WpiAsmAssistant: Failed to start MCP server: " + e.getMessage());
			mcpServer = null;
		}
	}
	

}
