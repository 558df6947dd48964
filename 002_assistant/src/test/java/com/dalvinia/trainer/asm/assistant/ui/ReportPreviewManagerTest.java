package com.dalvinia.trainer.asm.assistant.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dashboard.DashboardEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.client.AiProviderSettings;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ToolTestFixture;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.regression.runner.FixedActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope;
import com.dalvinia.trainer.asm.assistant.report.ReportDraft;

import stubs.llm.LlmStandIn;

/**
 * The dashboard's report flow, as {@code GenerateReportAction} runs it once past its Pro gate:
 * {@link ReportPreviewManager} on the result of a short load test of the login flow of
 * {@link ToolTestFixture} (played against a server on 127.0.0.1), in the dashboard page of
 * {@link DashboardEditor}, with the LLM stand-in as the provider. Needs an X display.
 */
class ReportPreviewManagerTest {

    @TempDir
    Path folder;

    private Server server;
    private String host;
    private LlmStandIn standIn;
    private String previousPreferences;
    private Repository repository;
    private Shell shell;

    @BeforeEach
    void start() throws Exception {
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
                response.setContentType("text/plain");
                response.getWriter().write("ok " + target);
            }
        });
        server.start();
        host = "127.0.0.1:" + http.getLocalPort();

        previousPreferences = SystemProperties.getPreferencesFileLocation();
        SystemProperties.setPreferencesFileLocation(folder.resolve("preferences").toString());
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        new AiProviderSettings(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                "sk-ant-test", null, null, null, "claude-sonnet-4-stand-in").store();
    }

    @AfterEach
    void stop() throws Exception {
        if (server == null) {
            return;
        }
        if (shell != null) {
            shell.dispose();
        }
        LoadtestController.getInstance().halt();
        LoadtestController.getInstance().waitForIdle(10000);
        if (repository != null) {
            RepositoryManager.getInstance().closeRepository(repository);
        }
        server.stop();
        standIn.stop();
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        SystemProperties.setPreferencesFileLocation(previousPreferences);
    }

    /**
     * Plays the login flow with 2 users until a few samples are taken, in a repository open as the
     * user's are, and selects its result for the tools of the registry.
     */
    private LoadtestResult runLoadTest(McpToolRegistry[] registry) throws Exception {
        repository = ToolTestFixture.loadTestRepository(folder, host);
        HTTPTestCase testcase = repository.getTestcaseList().get(0);
        LoadProfile profile = repository.getLoadtest("Shop load");
        RepositoryManager.getInstance().saveWptRepository(repository);

        registry[0] = McpToolFactory.createRegistry(new FixedActiveTestCaseProvider(testcase, repository));
        LoadtestController.getInstance().startTest(profile, repository); // behind the license check
        for (int i = 0; i < 100 && ToolTestFixture.call(registry[0], "get_load_test_metrics", new JSONObject()).optInt("totalSamples") < 6; i++) {
            Thread.sleep(100);
        }
        assertTrue(ToolTestFixture.call(registry[0], "stop_load_test", new JSONObject()).getBoolean("success"));
        assertTrue(LoadtestController.getInstance().waitForIdle(10000), "the test did not end");
        LoadtestResult result = repository.getTestResultList().get(0);
        ToolTestFixture.call(registry[0], "select_load_test_result", new JSONObject().put("name", result.getName()));
        return result;
    }

    /** Shows the dashboard page in a browser. */
    private Browser dashboard(Display display) throws Exception {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(900, 700);
        Browser browser = new Browser(shell, SWT.NONE);
        try (InputStream in = DashboardEditor.class.getResourceAsStream("dashboard.html")) {
            browser.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        shell.open();
        pump(display, () -> Boolean.TRUE.equals(browser.evaluate("return window.report !== undefined;")));
        browser.execute("window.dashboard.showTab('report');");
        return browser;
    }

    private static void pump(Display display, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
    }

    private static String section(Browser browser, String id) {
        Object html = browser.evaluate("var c = document.getElementById('content-" + id + "'); return c ? c.innerHTML : null;");
        return (String) html;
    }

    @Test
    void reportFillsTheDashboardIsSavedInTheResultAndIsShownAgainWithoutTheProvider() throws Exception {
        McpToolRegistry[] registry = new McpToolRegistry[1];
        LoadtestResult result = runLoadTest(registry);
        Display display = Display.getDefault();

        Browser browser = dashboard(display);
        new ReportPreviewManager(browser, registry[0], result).start();
        pump(display, () -> result.getAiReportBytes() != null);

        String errors = section(browser, ReportDraft.SECTION_ERROR_ANALYSIS);
        assertTrue(errors.contains("No errors were recorded during this test."), errors);
        String pages = section(browser, ReportDraft.SECTION_PAGE_ANALYSIS);
        assertTrue(pages.contains(ToolTestFixture.TESTCASE_NAME), pages);
        String summary = section(browser, ReportDraft.SECTION_EXEC_SUMMARY);
        assertTrue(summary.contains("AI Observation") && summary.contains("You said"), summary);

        byte[] saved = result.getAiReportBytes();
        ReportDraft draft = AiReportEnvelope.decode(saved).asReportDraft();
        assertEquals(ReportDraft.LifecycleState.PREVIEW_READY, draft.getLifecycleState());

        // the saved report, shown in a new page with the provider down: the AI's observations are back
        standIn.stop();
        shell.dispose();
        browser = dashboard(display);
        new ReportPreviewManager(browser, registry[0], result).display(draft);
        Browser shown = browser;
        pump(display, () -> section(shown, ReportDraft.SECTION_EXEC_SUMMARY) != null);
        assertEquals(summary, section(browser, ReportDraft.SECTION_EXEC_SUMMARY));
        assertFalse(section(browser, ReportDraft.SECTION_PAGE_ANALYSIS).isEmpty());
        assertSame(saved, result.getAiReportBytes());
    }
}
