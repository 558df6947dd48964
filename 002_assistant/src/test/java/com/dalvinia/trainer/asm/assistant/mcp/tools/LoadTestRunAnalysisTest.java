package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * A short real load test of the login flow against a local server, analysed through the tools
 * while it runs and after it: the summary counts the hits the server answered.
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
            Repository repository = new Repository(folder.resolve("shop.wpt").toString());
            repository.addTestcase(testcase);
            LoadProfile profile = new LoadProfile("Shop load");
            profile.add(new LoadProfileEntry(testcase));
            profile.setTestPlan(new LegacyTestPlan(2, 0, 0, 30000L, 0, 0, 30000L));
            profile.setSamplePeriod(500);

            ActiveLoadTestResultProvider provider = new ActiveLoadTestResultProvider();
            provider.setRepositoryForTest(repository);
            McpToolRegistry registry = LoadTestResultToolsTest.registry(provider);
            LoadtestController.getInstance().startTest(profile, repository);
            Thread.sleep(1500);
            assertEquals("Shop load", LoadTestResultToolsTest.call(registry, "get_test_result_summary").getString("testName"));
            LoadtestController.getInstance().stopTest();
            assertTrue(LoadtestController.getInstance().waitForIdle(10000));

            LoadTestResultToolsTest.call(registry, "select_load_test_result", "name", "Shop load");
            JSONObject summary = LoadTestResultToolsTest.call(registry, "get_test_result_summary");
            assertEquals(hits.get(), summary.getLong("totalHits"), summary.toString());
            assertTrue(summary.getInt("totalErrorCount") > 0);
            JSONObject page = LoadTestResultToolsTest.call(registry, "get_load_test_page_metrics").getJSONArray("pages").getJSONObject(0);
            assertEquals("Login", page.getString("pageName"));
            JSONArray errors = LoadTestResultToolsTest.call(registry, "get_errors_by_status").getJSONArray("statusCodeSummary");
            assertEquals(404, errors.getJSONObject(0).getInt("statusCode"), errors.toString());
        } finally {
            LoadtestController.getInstance().halt();
            LoadtestController.getInstance().waitForIdle(10000);
            server.stop();
        }
    }
}
