package com.dalvinia.plugin.wpicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the load tester as a user does (bin/loadtester with a repository), waits for the
 * AI Assistant's MCP server, lists its tools and calls some on the test case open in the
 * editor, saves the repository (File → Save), opens a test case and a load test result from
 * the Navigator, then closes the workbench, which stops the MCP server.
 */
class LoadTesterStartIT {

	private static final Pattern MCP_URL = Pattern.compile("MCP Server: started on port \\d+ - URL: (\\S+)");

	@Test
	void theWorkbenchServesTheOpenTestCaseToAnMcpClient(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null || onPath("xvfb-run"), "no X server and no xvfb-run");

		HTTPTestCase testcase = new HTTPTestCase("Checkout");
		WebPage home = new WebPage(transaction("GET /shop/home HTTP/1.1\r\nHost: www.example.com\r\n\r\n"), 1000L, null);
		home.setUserDefinedTitle("Home");
		testcase.add(home);
		Repository repository = new Repository(dir.resolve("shop.wpt").toString());
		repository.addTestcase(testcase);
		HTTPTestCase browse = new HTTPTestCase("Browse");
		WebPage catalog = new WebPage(transaction("GET /shop/catalog HTTP/1.1\r\nHost: www.example.com\r\n\r\n"), 1000L, null);
		catalog.setUserDefinedTitle("Catalog");
		browse.add(catalog);
		repository.addTestcase(browse);
		repository.addTestResult(new LoadtestResult(new LoadProfile("Checkout run")));
		RepositoryManager.getInstance().saveWptRepository(repository);

		ProcessBuilder builder = new ProcessBuilder(new File("../bin/loadtester").getAbsolutePath(), repository.getFilePath());
		builder.environment().put("LOADTESTER_HOME", dir.resolve("home").toString());
		builder.redirectErrorStream(true);
		Process process = builder.start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					System.out.println("loadtester| " + line);
					lines.add(line);
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			String url = null;
			long deadline = System.currentTimeMillis() + 120_000;
			while (url == null && System.currentTimeMillis() < deadline) {
				String line = lines.poll(1, TimeUnit.SECONDS);
				Matcher m = line != null ? MCP_URL.matcher(line) : null;
				if (m != null && m.find()) {
					url = m.group(1);
				}
			}
			assertNotNull(url, "the log names the MCP server's URL");

			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> init = post(client, url, null, rpc(1, "initialize", new JSONObject().put("protocolVersion", "2025-03-26")
					.put("capabilities", new JSONObject()).put("clientInfo", new JSONObject().put("name", "curl").put("version", "1"))));
			String session = init.headers().firstValue("Mcp-Session-Id").orElse(null);
			assertNotNull(session, init.body());

			JSONArray tools = new JSONObject(post(client, url, session, rpc(2, "tools/list", new JSONObject())).body())
					.getJSONObject("result").getJSONArray("tools");
			assertTrue(tools.toString().contains("\"list_pages\""), tools.toString());

			String text = callTool(client, url, session, "list_pages", new JSONObject());
			assertTrue(text.contains("Home"), text);

			// the core bundle's WpiUtils gave the bundled detection rules their folder
			text = callTool(client, url, session, "list_detection_rules", new JSONObject());
			assertTrue(text.contains("entra-canary"), text);

			// a new load profile opens in its editor, and the test case's repository stays the active one
			text = callTool(client, url, session, "create_load_profile", new JSONObject().put("name", "Checkout load")
					.put("testcases", new JSONArray().put(new JSONObject().put("testcaseName", "Checkout"))));
			assertTrue(new JSONObject(text).getBoolean("editorOpened"), text);
			text = callTool(client, url, session, "configure_load_levels", new JSONObject().put("profileName", "Checkout load")
					.put("levels", new JSONArray().put(new JSONObject().put("targetUsers", 2))));
			assertTrue(new JSONObject(text).getBoolean("success"), text);

			if (System.getenv("DISPLAY") != null && onPath("xdotool")) {
				// File → Save (Ctrl+S, typed on the workbench's display) writes what the tools made to the .wpt
				xdotool("search", "--sync", "--onlyvisible", "--name", "^Load Tester", "windowfocus", "--sync", "key", "ctrl+s");
				String line = "";
				while (line != null && !line.contains("saveWptRepository() - saved")) {
					line = lines.poll(30, TimeUnit.SECONDS);
				}
				assertNotNull(RepositoryManager.getInstance().openWptRepository(repository.getFilePath(), null).getLoadtest("Checkout load"));

				// the Navigator's tree (Return is a double-click): the repository, its folders, the second
				// test case opens in its editor, then the result in its dashboard
				clickNavigatorAndType("Home", "Return", "Down", "Return", "Down", "Down", "Return");
				text = callTool(client, url, session, "list_pages", new JSONObject());
				assertTrue(text.contains("Catalog"), text);
				clickNavigatorAndType("End", "Return", "Down", "Return");
				text = callTool(client, url, session, "get_load_test_metrics", new JSONObject());
				assertEquals("Checkout run", new JSONObject(text).getString("testName"), text);
			}
		} finally {
			// ends the workbench's VM as a session's end does (bin/loadtester runs java itself, or
			// under xvfb-run when there is no display, which then ends its X server)
			Stream.concat(Stream.of(process.toHandle()), process.descendants())
					.filter(p -> p.info().command().orElse("").endsWith("java")).forEach(ProcessHandle::destroy);
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
			}
		}
		assertTrue(process.waitFor(10, TimeUnit.SECONDS), "the workbench closes");
		boolean stopped = false;
		for (String line = lines.poll(5, TimeUnit.SECONDS); line != null && !stopped; line = lines.poll(5, TimeUnit.SECONDS)) {
			stopped = line.contains("MCP Server: stopping");
		}
		assertTrue(stopped, "closing the workbench stops the MCP server");
	}

	/**
	 * Clicks into the Navigator, left in the workbench's window, and types the keys there.
	 */
	private static void clickNavigatorAndType(String... keys) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", "^Load Tester", "mousemove", "--window", "%1", "40", "300", "click", "1");
		Thread.sleep(1000);
		for (String key : keys) {
			xdotool("key", key);
			Thread.sleep(500);
		}
		Thread.sleep(2000);
	}

	private static void xdotool(String... args) throws Exception {
		Process xdotool = new ProcessBuilder(Stream.concat(Stream.of("xdotool"), Stream.of(args)).toArray(String[]::new)).inheritIO().start();
		assertTrue(xdotool.waitFor(30, TimeUnit.SECONDS) && xdotool.exitValue() == 0, "xdotool " + String.join(" ", args));
	}

	private static HttpTransaction transaction(String request) throws Exception {
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1)));
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(parser.getRequestCopy());
		return txn;
	}

	private static String callTool(HttpClient client, String url, String session, String name, JSONObject arguments) throws Exception {
		JSONObject called = new JSONObject(post(client, url, session, rpc(3, "tools/call",
				new JSONObject().put("name", name).put("arguments", arguments))).body());
		return called.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text");
	}

	private static String rpc(int id, String method, JSONObject params) {
		return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString();
	}

	private static HttpResponse<String> post(HttpClient client, String url, String session, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.header("Accept", "application/json, text/event-stream").POST(HttpRequest.BodyPublishers.ofString(body));
		if (session != null) {
			request.header("Mcp-Session-Id", session);
		}
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response;
	}

	private static boolean onPath(String command) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, command).canExecute()) {
				return true;
			}
		}
		return false;
	}
}
