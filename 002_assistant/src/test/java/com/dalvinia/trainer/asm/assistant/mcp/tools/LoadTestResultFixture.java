package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;

/**
 * Load-test results of the {@link ToolTestFixture} test case, filled the way the engine fills
 * them: the users' pages, transactions and errors go through a {@link VUMetricsAccumulator} and a
 * {@link VUSampler} takes a sample every 5 seconds, at 5, 10, 15 and 20 users (3 samples each).
 *
 * <p>"Healthy": Login takes 300 ms and Account 500 ms at every level, without errors.
 * "Breaking": the same up to 10 users; at 15 users Account takes 4 s and 1 in 5 of its requests
 * fails with HTTP 500, at 20 users 9 s and 1 in 2.</p>
 */
public class LoadTestResultFixture {

    public static final long PERIOD = 5000;
    public static final int[] LEVELS = { 5, 10, 15, 20 };

    public final ToolTestFixture tools;
    public final LoadtestResult healthy;
    public final LoadtestResult breaking;
    public final ActiveLoadTestResultProvider provider = new ActiveLoadTestResultProvider();

    public LoadTestResultFixture(ToolTestFixture tools) throws Exception {
        this.tools = tools;
        healthy = run("Healthy", false);
        breaking = run("Breaking", true);
        tools.repository.addTestResult(healthy);
        tools.repository.addTestResult(breaking);
        provider.setRepositoryForTest(tools.repository);
    }

    private LoadtestResult run(String name, boolean breaks) throws Exception {
        LoadProfile profile = new LoadProfile(name);
        profile.add(new LoadProfileEntry(tools.testcase));
        profile.setSamplePeriod((int) PERIOD);
        LoadtestResult result = new LoadtestResult(profile);
        ProfileEntryMetricSetDefinition entry = (ProfileEntryMetricSetDefinition)
            result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
        VUMetricsAccumulator accumulator = new VUMetricsAccumulator(new VUConfigurationData(result), null, null);
        VUSampler sampler = new VUSampler(PERIOD, accumulator);
        WebPage login = tools.testcase.getPage(0);
        WebPage account = tools.testcase.getPage(1);
        long start = System.currentTimeMillis() - LEVELS.length * 3 * PERIOD;
        long time = 0;
        for (int users : LEVELS) {
            boolean slow = breaks && users > 10;
            for (int s = 0; s < 3; s++) {
                accumulator.setActiveUsers(users);
                for (int u = 0; u < users; u++) {
                    page(accumulator, entry, login, 280 + u % 3 * 20);
                    if (slow && u % (users == 15 ? 5 : 2) == 0) {
                        fail(accumulator, entry, account, start + time + 1 + u * 100);
                    } else {
                        page(accumulator, entry, account, !slow ? 500 : users == 15 ? 4000 : 9000);
                    }
                }
                time += PERIOD;
                sampler.sampleNow(time).addSamplesToMetricSets(result.getMetricSetMap());
            }
        }
        result.setStartTime(start);
        result.setStopTime(start + time);
        return result;
    }

    private static void page(VUMetricsAccumulator accumulator, ProfileEntryMetricSetDefinition entry, WebPage page, long duration) {
        for (HttpTransaction txn : page.getTransactions()) {
            accumulator.recordTransaction(txn.getResponse().getLength(), duration / page.getTransactions().size(), entry, entry.getTransactionDefinition(txn));
        }
        accumulator.recordPage(duration, entry, entry.getPageDefinition(page));
    }

    private void fail(VUMetricsAccumulator accumulator, ProfileEntryMetricSetDefinition entry, WebPage page, long time) throws Exception {
        HttpTransaction txn = page.getTransaction(0);
        MetricSetDefinition txn_def = entry.getTransactionDefinition(txn);
        PlaybackError error = new PlaybackError("Unexpected status code: 500", "The server answered 500 Internal Server Error", false);
        error.setTransaction(txn_def.getSetId(), txn.getRequest(), ToolTestFixture.transaction(ToolTestFixture.ACCOUNT_REQUEST,
            "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n").getResponse());
        error.setTime(time);
        accumulator.recordError(error, entry, txn_def, entry.getPageDefinition(page));
        accumulator.recordFailedPage(entry, entry.getPageDefinition(page));
    }
}
