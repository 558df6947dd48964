package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.regression.runner.FixedActiveTestCaseProvider;

/**
 * Replays of the login flow of {@link ToolTestFixture} against a shop the test runs on
 * 127.0.0.1: its login sets a new session cookie and a new form token each time, and the
 * account page answers 403 unless both come back.
 */
class ReplayToolsTest {

    @TempDir
    Path folder;

    private Server server;
    private int httpPort;
    private int httpsPort;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private volatile CountDownLatch slowAccount;
    private volatile String accountCookies;

    @BeforeEach
    void startShop() throws Exception {
        File keystore = folder.resolve("shop.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "shop-pass", "-keypass", "shop-pass")
            .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.getPath());
        ssl.setKeyStorePassword("shop-pass");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration https_config = new HttpConfiguration();
        https_config.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
            new HttpConnectionFactory(https_config));
        https.setHost("127.0.0.1");
        server.addConnector(https);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                if (target.equals("/app/login")) {
                    String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    sessions.put(sid, token);
                    response.addHeader("Set-Cookie", "SID=" + sid + "; Path=/app; HttpOnly");
                    response.setContentType("text/html; charset=UTF-8");
                    response.getWriter().write(ToolTestFixture.LOGIN_BODY.replace(ToolTestFixture.TOKEN, token));
                } else if (target.equals("/app/style.css")) {
                    response.setContentType("text/css");
                    response.getWriter().write(ToolTestFixture.STYLE_BODY);
                } else if (target.equals("/app/account")) {
                    awaitSlowAccount();
                    accountCookies = request.getHeader("Cookie");
                    String sid = null;
                    for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
                        if (cookie.getName().equals("SID")) {
                            sid = cookie.getValue();
                        }
                    }
                    String token = sid == null ? null : sessions.get(sid);
                    if (token == null || !token.equals(request.getHeader("X-CSRF-Token"))
                            || !token.equals(request.getParameter("csrf_token"))) {
                        response.setStatus(403);
                        response.setContentType("text/plain");
                        response.getWriter().write(sid == null || token == null ? "No session" : "Invalid CSRF token");
                        return;
                    }
                    response.setContentType("application/json");
                    response.getWriter().write(ToolTestFixture.ACCOUNT_BODY);
                } else {
                    response.setStatus(404);
                }
            }
        });
        server.start();
        httpPort = http.getLocalPort();
        httpsPort = https.getLocalPort();
    }

    private void awaitSlowAccount() {
        CountDownLatch latch = slowAccount;
        if (latch != null) {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @AfterEach
    void stopShop() throws Exception {
        CountDownLatch latch = slowAccount;
        if (latch != null) {
            latch.countDown();
        }
        waitForReplayerToStop();
        server.stop();
    }

    private static void waitForReplayerToStop() throws InterruptedException {
        for (int i = 0; i < 200 && Replayer.getInstance().isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertFalse(Replayer.getInstance().isPlaying(), "the replay did not stop");
    }

    /**
     * The login flow of the fixture, recorded against the shop on the port, over HTTPS if secure.
     */
    private static HTTPTestCase loginFlow(int port, boolean secure) throws Exception {
        String host = "127.0.0.1:" + port;
        HTTPTestCase testcase = new HTTPTestCase(ToolTestFixture.TESTCASE_NAME);
        WebPage login = new WebPage(transaction(ToolTestFixture.LOGIN_REQUEST, ToolTestFixture.LOGIN_RESPONSE, host, secure), 1000L, null);
        login.add(transaction(ToolTestFixture.STYLE_REQUEST, ToolTestFixture.STYLE_RESPONSE, host, secure));
        login.setUserDefinedTitle("Login");
        testcase.add(login);
        // the account request also sends a timestamp cookie that a script of the login page set
        String request = ToolTestFixture.ACCOUNT_REQUEST.replace("SID=" + ToolTestFixture.SESSION_ID, "SID=" + ToolTestFixture.SESSION_ID + "; _ts=1700000000");
        WebPage account = new WebPage(transaction(request, ToolTestFixture.ACCOUNT_RESPONSE, host, secure), 4000L, null);
        account.setUserDefinedTitle("Account");
        testcase.add(account);
        return testcase;
    }

    private static HttpTransaction transaction(String request, String response, String host, boolean secure) throws Exception {
        HttpTransaction txn = ToolTestFixture.transaction(request.replace("www.example.com", host), response);
        txn.setSecure(secure);
        return txn;
    }

    private static McpToolRegistry registry(ActiveTestCaseProvider provider) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new RunReplayTool(provider));
        registry.registerTool(new GetReplayStatusTool(provider));
        registry.registerTool(new GetReplayErrorsTool(provider));
        registry.registerTool(new ClearReplaysTool(provider));
        registry.registerTool(new CreateRegexExtractorTool(provider));
        registry.registerTool(new ConfigureFieldDatasourceTool(provider));
        registry.registerTool(new ConfigureHeaderDatasourceTool(provider));
        registry.registerTool(new FixOrphanCookieTool(provider));
        registry.registerTool(new SetExpectedStatusCodesTool(provider));
        return registry;
    }

    private FixedActiveTestCaseProvider provider(HTTPTestCase testcase) {
        Repository repository = new Repository(folder.resolve("shop.wpt").toString());
        repository.addTestcase(testcase);
        return new FixedActiveTestCaseProvider(testcase, repository);
    }

    private static JSONObject at(int page, int txn) {
        return new JSONObject().put("pageIndex", page).put("transactionIndex", txn);
    }

    /** The extractor of the login's token and the form field and header of the account page that send it back. */
    private static void configureToken(McpToolRegistry registry) {
        assertTrue(ToolTestFixture.call(registry, "create_regex_extractor", at(1, 1)
            .put("pattern", "name=\"csrf_token\" value=\"([^\"]+)\"")
            .put("captureGroups", new JSONArray().put("csrf"))).has("extractorIndex"));
        assertTrue(ToolTestFixture.call(registry, "configure_field_datasource", at(2, 1)
            .put("fieldType", "form_field").put("fieldIndex", 1)
            .put("sourceType", "variable").put("variableName", "csrf")).getBoolean("success"));
        assertTrue(ToolTestFixture.call(registry, "configure_header_datasource", at(2, 1)
            .put("headerName", "x-csrf-token").put("sourceType", "variable").put("variableName", "csrf"))
            .getBoolean("success"));
    }

    private static JSONObject runReplay(McpToolRegistry registry, int timeout) {
        return ToolTestFixture.call(registry, "run_replay", new JSONObject()
            .put("showMenuPath", false).put("timeoutSeconds", timeout));
    }

    @Test
    void replayFailsWithTheServersErrorUntilTheTokenIsExtractedThenPasses() throws Exception {
        HTTPTestCase testcase = loginFlow(httpPort, false);
        McpToolRegistry registry = registry(provider(testcase));

        JSONObject failed = runReplay(registry, 30);
        assertEquals("COMPLETED", failed.getString("status"), failed.toString());
        assertEquals(1, failed.getInt("errorCount"), failed.toString());
        JSONObject errors = ToolTestFixture.call(registry, "get_replay_errors", new JSONObject());
        JSONObject error = errors.getJSONArray("errors").getJSONObject(0);
        assertTrue(error.getString("longDescription").contains("Invalid CSRF token"), error.toString());
        assertTrue(error.getString("description").contains("403"), error.toString());
        assertEquals("http://127.0.0.1:" + httpPort + "/app/account", error.getString("url"));
        assertEquals(2, error.getInt("pageIndex"));
        JSONObject status = ToolTestFixture.call(registry, "get_replay_status", new JSONObject());
        assertEquals("IDLE", status.getString("status"));
        assertTrue(status.getString("message").contains("1 error"), status.toString());

        configureToken(registry);
        ToolTestFixture.call(registry, "fix_orphan_cookie", new JSONObject().put("cookieName", "_ts").put("valueType", "timestamp_seconds"));
        JSONObject passed = runReplay(registry, 30);
        assertEquals(0, passed.getInt("errorCount"), passed.toString());
        assertTrue(accountCookies.contains("_ts="), accountCookies);
        assertEquals(2, testcase.getReplays().size());
        HTTPTestCase replayed = testcase.getReplays().get(1).getTestcase();
        assertEquals(2, replayed.getNumberPages());
        assertEquals(200, replayed.getPage(1).getTransaction(0).getResponse().getStatusLine().getStatusCode());
        assertTrue(ToolTestFixture.call(registry, "get_replay_status", new JSONObject())
            .getString("message").contains("completed successfully"));

        assertTrue(ToolTestFixture.call(registry, "clear_replays", new JSONObject()).getBoolean("success"));
        assertEquals(0, testcase.getReplays().size());
    }

    @Test
    void configuredReplayPassesOverHttpsWithASelfSignedCertificate() throws Exception {
        HTTPTestCase testcase = loginFlow(httpsPort, true);
        McpToolRegistry registry = registry(provider(testcase));
        configureToken(registry);

        JSONObject passed = runReplay(registry, 30);
        assertEquals(0, passed.getInt("errorCount"), passed.toString());
        assertEquals("success", ToolTestFixture.call(registry, "get_replay_errors", new JSONObject()).getString("status"));
    }

    @Test
    void refusedConnectionIsAReplayError() throws Exception {
        int refusing;
        try (ServerSocket socket = new ServerSocket(0)) {
            refusing = socket.getLocalPort();
        }
        McpToolRegistry registry = registry(provider(loginFlow(refusing, false)));

        JSONObject result = runReplay(registry, 30);
        assertEquals("COMPLETED", result.getString("status"), result.toString());
        assertEquals(3, result.getInt("errorCount"), result.toString());
        JSONObject error = ToolTestFixture.call(registry, "get_replay_errors", new JSONObject())
            .getJSONArray("errors").getJSONObject(0);
        assertTrue(error.getString("longDescription").contains("Connection refused"), error.toString());
    }

    @Test
    void statusTheTransactionDoesNotExpectIsOneError() throws Exception {
        McpToolRegistry registry = registry(provider(loginFlow(httpPort, false)));
        ToolTestFixture.call(registry, "set_expected_status_codes", at(2, 1).put("statusCodes", new JSONArray().put(200)));

        JSONObject result = runReplay(registry, 30);
        assertEquals(1, result.getInt("errorCount"), result.toString());
    }

    @Test
    void recordedPlayModeWaitsTheRecordedThinkTimeBeyondTheLimit() throws Exception {
        HTTPTestCase testcase = loginFlow(httpPort, false);
        // longer than the think time of replays with limited think times (5 s)
        testcase.getPage(0).setTimeDelay(6000);
        McpToolRegistry registry = registry(provider(testcase));

        long start = System.currentTimeMillis();
        JSONObject result = ToolTestFixture.call(registry, "run_replay", new JSONObject()
            .put("showMenuPath", false).put("timeoutSeconds", 30).put("playMode", "recorded"));
        assertEquals("COMPLETED", result.getString("status"), result.toString());
        assertTrue(System.currentTimeMillis() - start >= 6000, result.toString());
    }

    @Test
    void errorOfARepeatedUrlNamesItsOwnTransaction() throws Exception {
        HTTPTestCase testcase = loginFlow(httpPort, false);
        testcase.add(new WebPage(transaction(ToolTestFixture.ACCOUNT_REQUEST, ToolTestFixture.ACCOUNT_RESPONSE, "127.0.0.1:" + httpPort, false), 1000L, null));
        McpToolRegistry registry = registry(provider(testcase));

        assertEquals(2, runReplay(registry, 30).getInt("errorCount"));
        JSONArray errors = ToolTestFixture.call(registry, "get_replay_errors", new JSONObject()).getJSONArray("errors");
        assertEquals(2, errors.getJSONObject(0).getInt("pageIndex"), errors.toString());
        assertEquals(3, errors.getJSONObject(1).getInt("pageIndex"), errors.toString());
    }

    @Test
    void requestThatCannotBeBuiltFailsAloneAndIsKeptInTheReplay() throws Exception {
        HTTPTestCase testcase = loginFlow(httpPort, false);
        McpToolRegistry registry = registry(provider(testcase));
        ToolTestFixture.call(registry, "configure_header_datasource", at(1, 1)
            .put("headerName", "user-agent").put("sourceType", "variable").put("variableName", "agent"));

        // the login fails, its stylesheet passes, the account answers 403 (no session)
        JSONObject result = runReplay(registry, 30);
        assertEquals(2, result.getInt("errorCount"), result.toString());
        assertEquals(2, testcase.getReplays().get(0).getTestcase().getPage(0).getTransactions().size());
    }

    @Test
    void replayIsRefusedWithoutATestCaseOrWhileOneRunsAndTimesOut() throws Exception {
        JSONObject none = runReplay(registry(new ActiveTestCaseProvider() {
            @Override
            public HTTPTestCase getActiveTestCase() {
                return null;
            }
        }), 30);
        assertEquals("No test case loaded", none.getString("error"));

        McpToolRegistry registry = registry(provider(loginFlow(httpPort, false)));
        slowAccount = new CountDownLatch(1);
        JSONObject timedOut = runReplay(registry, 5);
        assertEquals("TIMEOUT", timedOut.getString("status"), timedOut.toString());
        assertEquals("RUNNING", ToolTestFixture.call(registry, "get_replay_status", new JSONObject()).getString("status"));
        JSONObject busy = runReplay(registry, 30);
        assertEquals("Replay already in progress", busy.getString("error"));
        slowAccount.countDown();
        waitForReplayerToStop();
    }
}
