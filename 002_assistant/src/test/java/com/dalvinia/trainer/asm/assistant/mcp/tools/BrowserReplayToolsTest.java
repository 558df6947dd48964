package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.locators.CssElementLocator;
import com.dalvinia.realbrowsers.model.steps.ClickStep;
import com.dalvinia.realbrowsers.model.steps.NavigateStep;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

/**
 * A browser test case replayed in headless Chromium (Debian's, skipped where it is not
 * installed), its step error read back through get_replay_errors.
 */
class BrowserReplayToolsTest {

    @TempDir
    Path folder;

    @Test
    void stepErrorOfABrowserReplayComesBackWithItsScreenshot() throws Exception {
        assumeTrue(new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute(),
            "Chromium and chromedriver are not installed");
        Path chromium = folder.resolve("chromium-headless");
        Files.writeString(chromium, "#!/bin/sh\nexec /usr/bin/chromium --headless --no-sandbox --disable-gpu"
            + " --disable-background-networking --disable-component-update --disable-sync --no-first-run \"$@\"\n");
        assertTrue(chromium.toFile().setExecutable(true));
        System.setProperty("ChromeLocation", chromium.toString());

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                response.setContentType("text/html");
                response.getWriter().write("<html><head><title>Shop</title></head><body><a id=\"cart\" href=\"/cart\">Cart</a></body></html>");
                base.setHandled(true);
            }
        });
        server.start();
        try {
            SteppedTestcase testcase = new SteppedTestcase("Shop in a browser");
            testcase.addStep(new NavigateStep("http://127.0.0.1:" + connector.getLocalPort() + "/shop"));
            testcase.addStep(new ClickStep(new CssElementLocator("#cart")));
            testcase.addStep(new ClickStep(new CssElementLocator("#checkout")));

            Replayer replayer = Replayer.createTestReplayer();
            replayer.setUsageLoggingEnabled(false);
            replayer.setTestcase(new Repository(folder.resolve("shop.wpt").toString()), testcase);
            replayer.play();
            for (int i = 0; i < 600 && (testcase.getLastReplay().getErrors().isEmpty() || replayer.isPlaying()); i++)
                Thread.sleep(100);
            assertFalse(replayer.isPlaying(), "the replay did not stop");
            assertEquals(2, testcase.getLastReplay().getStepsPlayed());

            JSONObject result = replayErrors(testcase);
            assertEquals("browser", result.getString("testCaseType"), result.toString());
            assertEquals(1, result.getInt("errorCount"), result.toString());
            JSONObject error = result.getJSONArray("errors").getJSONObject(0);
            assertTrue(error.getBoolean("isBrowserStepError"), error.toString());
            assertEquals("Click #checkout", error.getString("stepDescription"));
            assertEquals("No element matches #checkout", error.getString("description"));
            assertTrue(error.getBoolean("hasScreenshot"), error.keySet().toString());
            assertTrue(error.getString("html").contains("cart"), error.getString("html"));
        }
        finally {
            server.stop();
        }
    }

    /** get_replay_errors of the browser test case the editor shows. */
    private static JSONObject replayErrors(BrowserTestcase testcase) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new GetReplayErrorsTool(new ActiveTestCaseProvider() {
            @Override
            public HTTPTestCase getActiveTestCase() {
                return null;
            }

            @Override
            public BrowserTestcase getActiveBrowserTestcase() {
                return testcase;
            }
        }));
        return ToolTestFixture.call(registry, "get_replay_errors", new JSONObject());
    }
}
