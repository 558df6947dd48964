package com.dalvinia.trainer.asm.assistant.regression.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ToolTestFixture;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.regression.runner.BaselineReplayGate.BaselineInvocation;
import com.dalvinia.trainer.asm.assistant.regression.runner.BaselineReplayGate.BaselineResult;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Mode;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.ScorecardWriter;

import stubs.llm.LlmStandIn;

/**
 * The regression runner as {@link AiRegressionMain} starts it, and its replays through the
 * {@link com.dalvinia.analyzer.replay.Replayer}, against a small shop on 127.0.0.1:
 * {@code /ok} answers as recorded, anything else with 500.
 */
class AiRegressionMainTest {

    @TempDir
    Path dir;

    private Server server;
    private String shop;

    @BeforeEach
    void startShop() throws Exception {
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                response.setStatus(target.equals("/ok") ? 200 : 500);
                response.setContentType("text/plain");
                response.getWriter().write(target.equals("/ok") ? "ok" : "Database is down");
            }
        });
        server.start();
        shop = "127.0.0.1:" + http.getLocalPort();
    }

    @AfterEach
    void stopShop() throws Exception {
        server.stop();
    }

    /** A one-page test case recorded against the host. */
    static HTTPTestCase testcase(String name, String host, String path) throws Exception {
        HTTPTestCase testcase = new HTTPTestCase(name);
        testcase.add(new WebPage(ToolTestFixture.transaction(
            "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok"), 0L, null));
        return testcase;
    }

    /**
     * Adds {@code corpus/<mode>/<id>/} with the manifest and a .wpt whose unconfigured and configured
     * test cases both get {@code /ok} from the host.
     */
    CorpusCase addCase(Mode mode, String manifest, String id, String host) throws Exception {
        File caseDir = dir.resolve("corpus").resolve(mode.wireName()).resolve(id).toFile();
        caseDir.mkdirs();
        File wpt = new File(caseDir, id + ".wpt");
        Repository repo = new Repository(wpt.getPath());
        repo.addTestcase(testcase(id + CorpusCase.UNCONFIGURED_SUFFIX, host, "/ok"));
        repo.addTestcase(testcase(id + CorpusCase.CONFIGURED_SUFFIX, host, "/ok"));
        RepositoryManager.getInstance().saveWptRepository(repo);
        RepositoryManager.getInstance().closeRepository(repo);
        JSONObject json = new JSONObject(manifest).put("id", id);
        Files.write(new File(caseDir, "manifest.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return new CorpusCase(caseDir, mode, id, json, wpt);
    }

    @Test
    void mainRunsTheCorpusWithTheStandInAndWritesTheScorecard() throws Exception {
        addCase(Mode.COMPARISON, ManifestSchemaValidatorTest.COMPARISON, "checkout-form", shop);
        addCase(Mode.LIVE_REPLAY, ManifestSchemaValidatorTest.LIVE_REPLAY, "login", shop);
        LlmStandIn standIn = new LlmStandIn(0);
        standIn.start();
        Process main = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir.resolve("home"),
                "-D" + ScorecardWriter.OUTPUT_PATH_PROPERTY + "=" + dir.resolve("scorecards"),
                "-D" + AnthropicMessagesAdapter.KEY_BASE_URL + "=" + standIn.getBaseUrl(),
                AiRegressionMain.class.getName(), dir.resolve("corpus").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("main.log").toFile());
            pb.environment().put("ANTHROPIC_API_KEY", "sk-ant-stand-in");
            pb.environment().remove("OPENAI_API_KEY");
            pb.environment().remove("AWS_ACCESS_KEY_ID");
            main = pb.start();
            if (!main.waitFor(120, TimeUnit.SECONDS)) {
                main.destroyForcibly().waitFor();
            }
        } finally {
            standIn.stop();
        }
        String log = new String(Files.readAllBytes(dir.resolve("main.log")), StandardCharsets.UTF_8);
        assertEquals(0, main.exitValue(), log);

        File[] written = dir.resolve("scorecards").toFile().listFiles();
        assertEquals(1, written.length, log);
        JSONObject scorecard = new JSONObject(new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8));
        Map<String, String> aggregates = new HashMap<>();
        JSONArray rows = scorecard.getJSONArray("aggregates");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            aggregates.put(row.getString("case_id") + " " + row.getString("provider_id"), row.getString("aggregate_outcome"));
        }
        assertEquals(Map.of("checkout-form anthropic-direct", "PASS", "checkout-form openai", "SKIP", "checkout-form bedrock", "SKIP",
            "login anthropic-direct", "PASS", "login openai", "SKIP", "login bedrock", "SKIP"), aggregates, scorecard.toString(2));
        assertEquals(0, scorecard.getInt("exit_code"));
    }

    @Test
    void baselineReplaysTheConfiguredTestCaseOnceAndPassesOrFindsTheBackendUnreachable() throws Exception {
        int refusing;
        try (ServerSocket socket = new ServerSocket(0)) {
            refusing = socket.getLocalPort();
        }
        BaselineReplayGate gate = new BaselineReplayGate(new ReplayerInvoker(List.of(
            addCase(Mode.LIVE_REPLAY, ManifestSchemaValidatorTest.LIVE_REPLAY, "login", shop),
            addCase(Mode.LIVE_REPLAY, ManifestSchemaValidatorTest.LIVE_REPLAY, "search", "127.0.0.1:" + refusing),
            addCase(Mode.LIVE_REPLAY, ManifestSchemaValidatorTest.LIVE_REPLAY, "checkout", "demo.invalid"))));

        BaselineResult passed = gate.checkOrRun("login", "http://localhost:3005");
        assertEquals(BaselineResult.Outcome.PASS, passed.getOutcome(), passed.getFirstErrors().toString());
        assertTrue(gate.checkOrRun("login", "http://localhost:3005").isReusedFromPriorAttempt());

        BaselineResult unreachable = gate.checkOrRun("search", "http://localhost:3005");
        assertEquals(BaselineResult.Outcome.DEMO_UNREACHABLE, unreachable.getOutcome());
        assertTrue(unreachable.getFirstErrors().get(0).contains("Connection refused"), unreachable.getFirstErrors().toString());
        assertEquals(BaselineResult.Outcome.DEMO_UNREACHABLE, gate.checkOrRun("checkout", "https://demo.example").getOutcome());
    }

    @Test
    void postAiReplayOfTheOutputTestCaseFailsWithTheErrors() throws Exception {
        HTTPTestCase output = testcase("login - unconfigured", shop, "/broken");
        Repository repo = new Repository(dir.resolve("output.wpt").toString());
        repo.addTestcase(output);
        RepositoryManager.getInstance().saveWptRepository(repo);
        try {
            BaselineInvocation failed = new ReplayerInvoker(List.of()).invoke(output, "http://localhost:3005");
            assertEquals(BaselineResult.Outcome.FAIL, failed.getOutcome());
            assertEquals(1, failed.getErrorCount());
            assertTrue(failed.getErrors().get(0).contains("500"), failed.getErrors().toString());
        } finally {
            RepositoryManager.getInstance().closeRepository(repo);
        }
    }
}
