package com.dalvinia.trainer.asm.assistant.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.client.AiProviderSettings;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.tools.LoadTestResultFixture;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ToolTestFixture;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;

import stubs.llm.LlmStandIn;

/**
 * Performance reports of the results of {@link LoadTestResultFixture}: the AI report of
 * {@link ReportGenerator} (provider: the LLM stand-in) shown in a browser page with the
 * dashboard's {@code window.report} functions, and {@code generate_report} through
 * {@code tools/call}, with the repository open as the workbench has it.
 */
class ReportGenerationTest {

    /** A page with the report functions of the dashboard, keeping what they are given. */
    private static final String REPORT_PAGE = "<html><body><script>window.report = {"
        + " setStatus: function(message) { window.reportStatus = message; },"
        + " showReport: function(html) { window.reportHtml = html; },"
        + " reportError: function(message) { window.reportFailure = message; } };</script></body></html>";

    @TempDir
    Path folder;

    private String previousPreferences;
    private String previousHome;
    private LlmStandIn standIn;
    private LoadTestResultFixture fixture;
    private McpToolRegistry registry;
    private Shell shell;
    private Browser browser;
    private LoadtestResult unsampled;

    @BeforeEach
    void start() throws Exception {
        previousPreferences = SystemProperties.getPreferencesFileLocation();
        SystemProperties.setPreferencesFileLocation(folder.toString());
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.toString()); // the generation log goes there
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        storeProviderKey("sk-ant-test");
        fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        RepositoryManager.getInstance().saveWptRepository(fixture.tools.repository);
        registry = McpToolFactory.createRegistry(fixture.tools.provider);
    }

    @AfterEach
    void stop() {
        EmbeddedDashboardContext.getInstance().setLoadtestResult(null);
        if (shell != null) {
            shell.dispose();
        }
        for (Repository repository : List.copyOf(RepositoryManager.getInstance().getRepositoryList())) {
            RepositoryManager.getInstance().closeRepository(repository);
        }
        standIn.stop();
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        System.setProperty("user.home", previousHome);
        SystemProperties.setPreferencesFileLocation(previousPreferences);
    }

    @Test
    void theAiReportIsShownSavedWithTheResultAndExported() throws Exception {
        ReportGenerator generator = generate(fixture.breaking);
        String html = shown();
        assertTrue(html.contains("The tool returned:"), html); // the stand-in called a data tool
        pump(() -> fixture.breaking.getAiReportBytes() != null);

        RepositoryManager.getInstance().saveWptRepository(fixture.tools.repository);
        Repository reopened = RepositoryManager.getInstance().openWptRepository(fixture.tools.repository.getFilePath(), null);
        AiReportEnvelope saved = AiReportEnvelope.decode(reopened.getTestResult("Breaking").getAiReportBytes());
        assertEquals(html, saved.renderToHtml());
        assertEquals(generator.getMarkdownReport(), saved.asMarkdownWithCharts().getMarkdown());
        Map<String, byte[]> charts = saved.asMarkdownWithCharts().getChartBytes();
        assertTrue(charts.keySet().containsAll(List.of("timeline", "rt_by_level", "slowest_pages", "error_bars")), charts.keySet().toString());
        assertTrue(ImageIO.read(new ByteArrayInputStream(charts.get("rt_by_level"))).getWidth() > 0);

        Path docx = folder.resolve("Breaking.docx");
        generator.exportToDocx(docx.toFile());
        assertTrue(docxText(docx).contains("The tool returned:"));
    }

    @Test
    void generateReportWritesItsFilesFromTheDeterministicFindingsWithTheProviderDown() throws Exception {
        standIn.stop();
        select("Breaking");
        JSONObject report = ToolTestFixture.call(registry, "generate_report",
                new JSONObject().put("outputDir", folder.resolve("reports").toString()));
        assertEquals("success", report.optString("status"), report.toString());
        assertEquals(10, report.getJSONObject("analysisWindow").getInt("maxUsers"));

        Path markdown = Path.of(report.getString("markdownPath"));
        String text = Files.readString(markdown);
        assertTrue(text.startsWith("# Breaking"), text);
        assertTrue(text.contains("The top error was: The server answered 500 Internal Server Error"), text);
        assertTrue(Files.isDirectory(markdown.resolveSibling(markdown.getFileName().toString().replace(".md", "_images"))));
        String docx = docxText(Path.of(report.getString("docxPath")));
        assertTrue(docx.contains("Effective Capacity\t~10 users"), docx);
        assertTrue(docx.contains("The top error was: The server answered 500 Internal Server Error"), docx);
    }

    @Test
    void theGeneratorReportsANoResultAndReportsWithoutSamplesOrProvider() throws Exception {
        generate(null);
        assertEquals("No load test result is currently open. Please open a test result first.",
                browser.evaluate("return window.reportFailure;"));

        generate(unsampled());
        assertTrue(shown().contains("The tool returned:"));
        pump(() -> unsampled().getAiReportBytes() != null);
        assertEquals(Map.of(), AiReportEnvelope.decode(unsampled().getAiReportBytes()).asMarkdownWithCharts().getChartBytes());

        // the provider refuses the key (stopping the stand-in would not do: the browser's processes hold its port)
        storeProviderKey("sk-ant-DENY");
        generate(fixture.healthy);
        assertTrue(shown().contains("AI narrative generation was not available"));
        pump(() -> fixture.healthy.getAiReportBytes() != null);
    }

    @Test
    void generateReportAnswersANoResultAndReportsWithoutSamples() throws Exception {
        JSONObject none = ToolTestFixture.call(registry, "generate_report", new JSONObject());
        assertEquals("No load test result available", none.getString("error"), none.toString());

        fixture.tools.repository.addTestResult(unsampled());
        select("Unsampled");
        JSONObject report = ToolTestFixture.call(registry, "generate_report",
                new JSONObject().put("outputDir", folder.toString()).put("format", "docx"));
        assertEquals("success", report.optString("status"), report.toString());
        assertTrue(docxText(Path.of(report.getString("docxPath"))).contains("No errors were recorded during this test."));
    }

    /** A result of the test case that never took a sample. */
    private LoadtestResult unsampled() {
        if (unsampled == null) {
            LoadProfile profile = new LoadProfile("Unsampled");
            profile.add(new LoadProfileEntry(fixture.tools.testcase));
            unsampled = new LoadtestResult(profile);
        }
        return unsampled;
    }

    private static void storeProviderKey(String key) throws Exception {
        new AiProviderSettings(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES, key, null, null, null, "claude-sonnet-4-stand-in").store();
    }

    private void select(String result) {
        JSONObject selected = ToolTestFixture.call(registry, "select_load_test_result", new JSONObject().put("name", result));
        assertTrue(selected.toString().contains(result), selected.toString());
    }

    /**
     * Shows the result in the dashboard context, starts the generator on a browser showing the
     * report page and waits until the page shows the report or its failure.
     */
    private ReportGenerator generate(LoadtestResult result) throws Exception {
        EmbeddedDashboardContext.getInstance().setLoadtestResult(result);
        if (shell != null) {
            shell.dispose();
        }
        shell = new Shell(Display.getDefault());
        browser = new Browser(shell, SWT.NONE);
        browser.setText(REPORT_PAGE);
        pump(() -> Boolean.TRUE.equals(browser.evaluate("return !!window.report;")));
        ReportGenerator generator = new ReportGenerator(browser);
        generator.start("{\"authorName\": \"Jane Tester\"}");
        pump(() -> Boolean.TRUE.equals(browser.evaluate("return !!(window.reportHtml || window.reportFailure);")));
        return generator;
    }

    /** @return the HTML the page was given to show */
    private String shown() {
        return new String(Base64.getDecoder().decode((String) browser.evaluate("return window.reportHtml;")), StandardCharsets.UTF_8);
    }

    /** Runs the UI event loop (the generator reaches the browser through it) until done. */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    private static String docxText(Path docx) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx.toFile()))) {
            return new XWPFWordExtractor(doc).getText();
        }
    }
}
