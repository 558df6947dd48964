package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

/**
 * A short real load test of the login flow against a local server at 2 then 4 users, stopped
 * early, analysed through the tools while it runs and after it: the summary counts the hits the
 * server answered; the login page fails every time (its stylesheet is missing), the account page
 * passes, and the last page fails every time (its server refuses connections to both its
 * requests), one failure a visit; a second run of the profile has a result of its own.
 */
class LoadTestRunAnalysisTest {

    @Test
    void aRealRunIsAnalysed(@TempDir Path folder) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                base.setHandled(true);
                hits.incrementAndGet();
                if (target.equals("/app/login")) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                response.setStatus(target.endsWith(".css") ? 404 : 200);
                response.getWriter().write("ok " + target);
            }
        });
        server.start();
        try {
            String host = "127.0.0.1:" + http.getLocalPort();
            HTTPTestCase testcase = new HTTPTestCase(ToolTestFixture.TESTCASE_NAME);
            WebPage login = new WebPage(ToolTestFixture.transaction(ToolTestFixture.LOGIN_REQUEST.replace("www.example.com", host), null), 1000L, null);
            login.add(ToolTestFixture.transaction(ToolTestFixture.STYLE_REQUEST.replace("www.example.com", host), ToolTestFixture.STYLE_RESPONSE));
            login.setUserDefinedTitle("Login");
            testcase.add(login);
            WebPage account = new WebPage(ToolTestFixture.transaction(ToolTestFixture.ACCOUNT_REQUEST.replace("www.example.com", host), null), 1000L, null);
            account.setUserDefinedTitle("Account");
            testcase.add(account);
            int refusing;
            try (ServerSocket socket = new ServerSocket(0)) {
                refusing = socket.getLocalPort();
            }
            WebPage offline = new WebPage(ToolTestFixture.transaction(ToolTestFixture.ACCOUNT_REQUEST.replace("www.example.com", "127.0.0.1:" + refusing), null), 1000L, null);
            offline.add(ToolTestFixture.transaction(ToolTestFixture.STYLE_REQUEST.replace("www.example.com", "127.0.0.1:" + refusing), null));
            offline.setUserDefinedTitle("Offline");
            testcase.add(offline);
            Repository repository = new Repository(folder.resolve("shop.wpt").toString());
            repository.addTestcase(testcase);
            LoadProfile profile = new LoadProfile("Shop load");
            profile.add(new LoadProfileEntry(testcase));
            profile.setTestPlan(new LegacyTestPlan(2, 2, 0, 1000L, 0, 4, 30000L));
            profile.setSamplePeriod(500);

            ActiveLoadTestResultProvider provider = new ActiveLoadTestResultProvider();
            provider.setRepositoryForTest(repository);
            McpToolRegistry registry = LoadTestResultToolsTest.registry(provider);
            LoadtestController.getInstance().startTest(profile, repository);
            int recentErrors = 0;
            for (int i = 0; i < 50 && recentErrors == 0; i++) {
                Thread.sleep(100);
                recentErrors = LoadTestResultToolsTest.call(registry, "get_load_test_metrics").getJSONObject("latestSample").getInt("recentErrors");
            }
            assertTrue(recentErrors > 0);
            assertEquals("Shop load", LoadTestResultToolsTest.call(registry, "get_test_result_summary").getString("testName"));
            for (int i = 0; i < 50 && LoadtestController.getInstance().getActiveUsers() < 4; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            LoadtestController.getInstance().stopTest();
            assertTrue(LoadtestController.getInstance().waitForIdle(10000));

            LoadTestResultToolsTest.call(registry, "select_load_test_result", "name", "Shop load");
            JSONObject summary = LoadTestResultToolsTest.call(registry, "get_test_result_summary");
            assertEquals(hits.get(), summary.getLong("totalHits"), summary.toString());
            assertTrue(summary.getInt("totalErrorCount") > 0);
            assertEquals(4, summary.getInt("maxUsers"));
            JSONArray levels = LoadTestResultToolsTest.call(registry, "get_load_test_metrics_by_user_level").getJSONArray("userLevelMetrics");
            assertEquals(4, levels.getJSONObject(levels.length() - 1).getInt("userLevel"), levels.toString());
            JSONObject status = LoadTestResultToolsTest.call(registry, "get_load_test_status");
            assertEquals("INCOMPLETE", status.getString("status"));
            assertTrue(status.getDouble("percentComplete") < 100, status.toString());
            JSONObject page = LoadTestResultToolsTest.call(registry, "get_page_analysis", "testcase", "login", "pageName", "Login").getJSONObject("summary");
            assertEquals(0, page.getInt("totalCompletions"), page.toString());
            JSONObject refused = LoadTestResultToolsTest.call(registry, "get_load_test_page_metrics").getJSONArray("pages").getJSONObject(2);
            assertEquals("Offline", refused.getString("pageName"));
            assertEquals(100, refused.getInt("failureRate"), refused.toString());
            JSONObject visits = LoadTestResultToolsTest.call(registry, "get_page_analysis", "testcase", "login", "pageName", "Offline");
            long requestFailures = visits.getJSONArray("transactions").getJSONObject(1).getLong("failures");
            assertEquals(requestFailures, visits.getJSONObject("summary").getLong("totalFailures"), visits.toString());
            assertEquals(100, visits.getJSONArray("userLevelMetrics").getJSONObject(0).getInt("failureRate"), visits.toString());
            JSONObject slowest = LoadTestResultToolsTest.call(registry, "get_load_test_http_transactions").getJSONArray("transactions").getJSONObject(0);
            assertTrue(slowest.getString("url").endsWith("/app/login") && slowest.getLong("avgDurationMs") >= 10, slowest.toString());
            JSONObject trend = LoadTestResultToolsTest.call(registry, "get_load_test_page_trend").getJSONArray("pageTrends").getJSONObject(0);
            assertTrue(trend.getJSONArray("userLevelMetrics").getJSONObject(0).getDouble("hitsPerSec") > 0, trend.toString());
            JSONObject mismatch = LoadTestResultToolsTest.call(registry, "get_load_test_errors", "filter", "(404)").getJSONArray("errors").getJSONObject(0);
            assertEquals(404, mismatch.getInt("observedStatusCode"), mismatch.toString());
            JSONObject notFound = ToolTestFixture.call(registry, "get_errors_by_status", new JSONObject().put("statusCode", 404));
            assertEquals(404, notFound.getJSONArray("errors").getJSONObject(0).getInt("httpStatusCode"), notFound.toString());

            LoadtestController.getInstance().startTest(profile, repository);
            for (int i = 0; i < 50 && LoadtestController.getInstance().getStatus() != LoadtestController.STATUS_RUNNING; i++) {
                Thread.sleep(100);
            }
            LoadtestController.getInstance().halt();
            assertTrue(LoadtestController.getInstance().waitForIdle(10000));
            assertEquals("Shop load (2)", LoadTestResultToolsTest.call(registry, "list_load_test_results").getJSONArray("results").getJSONObject(1).getString("name"));
        } finally {
            LoadtestController.getInstance().halt();
            LoadtestController.getInstance().waitForIdle(10000);
            server.stop();
        }
    }
}
