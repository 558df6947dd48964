package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.regression.runner.FixedActiveTestCaseProvider;

/**
 * Load tests of the login flow of {@link ToolTestFixture} against a server the test runs on
 * 127.0.0.1, which counts the pages and hits it answers. The start tool runs its command on
 * the workbench's display: the tests need an X display (e.g. {@code xvfb-run mvn verify}).
 */
class LoadTestToolsTest {

    @TempDir
    Path folder;

    private Server server;
    private int port;
    private final AtomicInteger pages = new AtomicInteger();
    private final AtomicInteger hits = new AtomicInteger();

    @BeforeEach
    void startServer() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                hits.incrementAndGet();
                if (!target.endsWith(".css")) {
                    pages.incrementAndGet();
                }
                response.setContentType("text/plain");
                response.getWriter().write("ok " + target);
            }
        });
        server.start();
        port = http.getLocalPort();
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            LoadtestController.getInstance().halt();
            LoadtestController.getInstance().waitForIdle(10000);
            server.stop();
        }
    }

    /** The profile "Shop load" of the fixture, and one without test cases. */
    private Repository repository() throws Exception {
        Repository repository = ToolTestFixture.loadTestRepository(folder, "127.0.0.1:" + port);
        repository.addProfile(new LoadProfile("Empty load"));
        return repository;
    }

    private static McpToolRegistry registry(Repository repository) {
        McpToolRegistry registry = new McpToolRegistry();
        FixedActiveTestCaseProvider provider = new FixedActiveTestCaseProvider(repository.getTestcaseList().get(0), repository);
        registry.registerTool(new ConfigureLoadLevelsTool(provider));
        registry.registerTool(new StartLoadTestTool(provider));
        registry.registerTool(new StopLoadTestTool());
        registry.registerTool(new HaltLoadTestTool());
        registry.registerTool(new GetLoadTestMetricsTool(new ActiveLoadTestResultProvider()));
        return registry;
    }

    private static JSONObject start(McpToolRegistry registry, String profile, boolean skipValidation) {
        return ToolTestFixture.call(registry, "start_load_test", new JSONObject()
            .put("profileName", profile).put("skipValidation", skipValidation));
    }

    /** Starts the profile "Shop load" at the first call past the license check, which refuses every start here. */
    private static void startBehindTheLicenseCheck(Repository repository) {
        LoadtestController.getInstance().startTest(repository.getLoadtest("Shop load"), repository);
    }

    /** Waits until the running test has taken a sample in which all its users played. */
    private static JSONObject awaitLiveMetrics(McpToolRegistry registry) throws InterruptedException {
        JSONObject metrics = null;
        for (int i = 0; i < 100; i++) {
            metrics = ToolTestFixture.call(registry, "get_load_test_metrics", new JSONObject());
            if (metrics.optBoolean("isRunning") && metrics.getInt("totalSamples") >= 2
                    && metrics.getJSONObject("latestSample").optLong("activeUsers") >= 2) {
                return metrics;
            }
            Thread.sleep(100);
        }
        return metrics;
    }

    private static long total(LoadtestResult result, PredefinedMetricDefinition metric) {
        long total = 0;
        for (ISample sample : result.getMetricSetMap().get(result.getDefinition().getTestSummaryDefinition()).getSamples()) {
            Number value = sample.getValue(metric);
            total += value == null ? 0 : value.longValue();
        }
        return total;
    }

    @Test
    void testRunsShowsLiveMetricsStopsGracefullyAndItsResultCountsWhatTheServerSaw() throws Exception {
        Repository repository = repository();
        McpToolRegistry registry = registry(repository);
        JSONObject levels = ToolTestFixture.call(registry, "configure_load_levels", new JSONObject().put("profileName", "Shop load")
            .put("levels", new JSONArray().put(new JSONObject().put("targetUsers", 2).put("durationMinutes", 0.5))));
        assertTrue(levels.getBoolean("success"), levels.toString());

        startBehindTheLicenseCheck(repository);
        JSONObject live = awaitLiveMetrics(registry);
        assertTrue(live.getBoolean("isRunning"), live.toString());
        assertEquals("Shop load", live.getString("testName"));
        assertEquals(500, live.getLong("samplePeriodMs"));
        assertEquals(2, live.getJSONObject("latestSample").getLong("activeUsers"), live.toString());

        JSONObject stopped = ToolTestFixture.call(registry, "stop_load_test", new JSONObject());
        assertTrue(stopped.getBoolean("success"), stopped.toString());
        assertTrue(LoadtestController.getInstance().waitForIdle(10000), "the test did not end");

        assertEquals(1, repository.getTestResultList().size());
        LoadtestResult result = repository.getTestResultList().get(0);
        assertTrue(result.isComplete());
        assertTrue(result.getDuration() < 30000, "the test ran its full duration");
        assertEquals(pages.get(), total(result, PredefinedMetricDefinition.PAGES));
        assertEquals(hits.get(), total(result, PredefinedMetricDefinition.HITS));
        assertTrue(pages.get() >= 4, "the users played no test case: " + pages.get());

        JSONObject again = ToolTestFixture.call(registry, "stop_load_test", new JSONObject());
        assertFalse(again.getBoolean("success"));
        assertEquals("No load test is currently running.", again.getString("message"));
    }

    @Test
    void haltedTestStopsAtOnceAndKeepsItsResult() throws Exception {
        Repository repository = repository();
        McpToolRegistry registry = registry(repository);

        startBehindTheLicenseCheck(repository);
        assertTrue(awaitLiveMetrics(registry).getBoolean("isRunning"));
        JSONObject halted = ToolTestFixture.call(registry, "halt_load_test", new JSONObject());
        assertTrue(halted.getBoolean("success"), halted.toString());
        assertTrue(LoadtestController.getInstance().waitForIdle(5000), "the halted test did not end");

        assertEquals(0, LoadtestController.getInstance().getActiveUsers());
        LoadtestResult result = repository.getTestResultList().get(0);
        assertTrue(result.isComplete());
        long counted = total(result, PredefinedMetricDefinition.HITS);
        assertTrue(counted > 0 && counted <= hits.get(), counted + " hits of " + hits.get());
        assertFalse(ToolTestFixture.call(registry, "halt_load_test", new JSONObject()).getBoolean("success"));
    }

    @Test
    void unlicensedStartsWithOrWithoutValidationAndAProfileWithoutTestCasesAreRefused() throws Exception {
        Repository repository = repository();
        McpToolRegistry registry = registry(repository);

        JSONObject unlicensed = start(registry, "Shop load", false);
        assertEquals("Validation failed", unlicensed.getString("error"), unlicensed.toString());
        JSONObject skipped = start(registry, "Shop load", true);
        assertEquals("Failed to start load test", skipped.getString("error"), skipped.toString());
        assertEquals("The license does not allow a load test: No license found", skipped.getString("message"));
        assertThrows(IllegalStateException.class,
            () -> LoadtestController.getInstance().startTest(repository.getLoadtest("Empty load"), repository));
        assertEquals("Profile not found", start(registry, "Ghost load", true).getString("error"));
        assertEquals(LoadtestController.STATUS_IDLE, LoadtestController.getInstance().getStatus());
        assertTrue(repository.getTestResultList().isEmpty());
    }
}
