package com.dalvinia.trainer.asm.assistant.ui;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindow;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowDetector;
import com.dalvinia.trainer.asm.assistant.report.NarrativeStreamer;
import com.dalvinia.trainer.asm.assistant.report.ReportData;
import com.dalvinia.trainer.asm.assistant.report.ReportDataCollector;
import com.dalvinia.trainer.asm.assistant.report.ReportDocxExporter;
import com.dalvinia.trainer.asm.assistant.report.ReportDraft;
import com.dalvinia.trainer.asm.assistant.report.ReportHtmlRenderer;
import com.dalvinia.trainer.asm.assistant.report.SectionContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

/**
 * Bridges backend report generation ({@link ReportDraft}, {@link NarrativeStreamer})
 * with the React UI via SWT Browser JS bridge.
 *
 * <p><strong>Threading:</strong> All SWT Browser operations run on the SWT UI thread.
 * Data collection and narrative generation run on background threads. A periodic
 * SWT {@link Display#timerExec(int, Runnable)} polls for dirty sections every
 * 200 ms and pushes their HTML content to the React UI.</p>
 */
public class ReportPreviewManager {

    /** Polling interval in milliseconds for dirty-section updates. */
    private static final int POLL_INTERVAL_MS = 200;

    /** Maximum number of bridge-readiness poll attempts before giving up. */
    private static final int BRIDGE_WAIT_ATTEMPTS = 10;

    /** Interval between bridge-readiness poll attempts in milliseconds. */
    private static final int BRIDGE_WAIT_INTERVAL_MS = 200;

    private final Browser _browser;
    private final McpToolRegistry _toolRegistry;
    private final LoadtestResult _result;
    /**
     * These flags are volatile because cancel() runs on the UI thread (dispose listener) while
     * generation and display threads read them.
     */
    private volatile boolean _cancelled;
    private volatile boolean _timerActive;

    /**
     * When {@code true}, a successful (non-cancelled) generation
     * terminal state causes the final {@link ReportDraft} to be encoded as
     * an {@link AiReportEnvelope} and stored on the {@link LoadtestResult}
     * via {@link LoadtestResult#setAiReportBytes(byte[])}. This flag is
     * consulted by {@link #persistDraftIfReady()} once the lifecycle reaches
     * {@link ReportDraft.LifecycleState#PREVIEW_READY}.
     */
    private volatile boolean _persistOnComplete;

    /** The draft being populated during generation. */
    private ReportDraft _draft;

    /** Streamer that drives AI narrative generation. */
    private NarrativeStreamer _streamer;

    /** Thread running narrative generation. */
    private Thread _streamThread;

    /**
     * Per-section version tracker for diffing. Maps section ID to last pushed version.
     */
    private final Map<String, Long> _lastPushedVersions = new HashMap<String, Long>();

    /**
     * Constructor.
     *
     * @param browser        the SWT Browser widget hosting the React UI
     * @param toolRegistry   MCP tool registry for data collection
     * @param result         the loadtest result to generate a report for
     */
    public ReportPreviewManager(Browser browser, McpToolRegistry toolRegistry,
                                LoadtestResult result) {
        if (browser == null) {
            throw new IllegalArgumentException("browser must not be null");
        }
        if (toolRegistry == null) {
            throw new IllegalArgumentException("toolRegistry must not be null");
        }
        if (result == null) {
            throw new IllegalArgumentException("result must not be null");
        }
        _browser = browser;
        _toolRegistry = toolRegistry;
        _result = result;

        // Clean up when the browser widget is disposed
        _browser.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                cancel();
            }
        });
    }

    /**
     * Start the full report generation pipeline in background:
     * data collection, analysis window detection, draft initialization, and
     * narrative streaming. A periodic SWT timer is started to push dirty
     * sections to the React UI.
     */
    public void start() {
        // start() clears an earlier cancel, so the same manager can run again.
        _cancelled = false;
        // Only the fresh-generation path persists. display() sets this flag to false.
        _persistOnComplete = true;
        // With no pushed versions recorded, the first poll pushes every section.
        _lastPushedVersions.clear();

        // Data collection and streaming run off the UI thread, so the workbench stays responsive.
        Thread generationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runGeneration();
            }
        }, "ReportPreviewManager-Generation");
        generationThread.setDaemon(true);
        generationThread.start();
    }

    /**
     * Rehydrate the Report tab from a previously-persisted
     * {@link AiReportEnvelope}. Unlike {@link #start()}, this method does
     * <strong>not</strong> invoke the LLM provider — it marks the draft as
     * {@link ReportDraft.LifecycleState#PREVIEW_READY} and pushes its
     * section HTML to the React {@code window.report.updateSection} bridge.
     *
     * <p>Typical usage is the {@code GenerateReportAction} warm-open path:</p>
     *
     * <pre>{@code
     * byte[] saved = result.getAiReportBytes();
     * if (saved != null && saved.length > 0) {
     *     AiReportEnvelope envelope = AiReportEnvelope.decode(saved);
     *     ReportDraft savedDraft = envelope.asReportDraft();
     *     manager.display(savedDraft);
     *     return;
     * }
     * manager.start(); // cold-open fallback
     * }</pre>
     *
     * @param savedDraft a draft reconstructed from an {@link AiReportEnvelope};
     *                   must not be null
     */
    public void display(ReportDraft savedDraft) {
        if (savedDraft == null) {
            throw new IllegalArgumentException("savedDraft must not be null");
        }

        _cancelled = false;
        // Rehydrating never creates or overwrites persisted bytes.
        _persistOnComplete = false;
        // Clearing the pushed versions makes the final poll send every saved section.
        _lastPushedVersions.clear();
        _draft = savedDraft;
        // With PREVIEW_READY set up front, the poll timer stops after its first tick.
        // persistDraftIfReady returns early because persistence is off.
        _draft.setLifecycleState(ReportDraft.LifecycleState.PREVIEW_READY);

        // Push sections to React on a short background thread so bridge
        // polling does not block the SWT UI thread.
        Thread displayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    waitForReportBridge();
                    // A cancel during the bridge wait stops here, before any timer or push is
                    // scheduled.
                    if (_cancelled) {
                        return;
                    }
                    startUiTimer();
                    // Push the sections through the same final poll
                    // used at the end of runGeneration().
                    scheduleFinalPoll();
                } catch (Exception e) {
                    Debug.log.out("ReportPreviewManager.display: " + e.getMessage());
                    showError("Could not display saved report: " + e.getMessage());
                }
            }
        }, "ReportPreviewManager-Display");
        displayThread.setDaemon(true);
        displayThread.start();
    }

    /**
     * Cancel any in-progress generation, streaming, and UI polling.
     * Safe to call from any thread.
     */
    public void cancel() {
        // The flags are set first, so the timer and the pipeline see the cancellation before the
        // streamer is stopped.
        _cancelled = true;
        _timerActive = false;

        // The streamer and its thread stay null until runGeneration reaches step 5, so cancelling
        // earlier only sets the flags.
        if (_streamer != null) {
            _streamer.cancel();
        }
        if (_streamThread != null) {
            _streamThread.interrupt();
        }
    }

    /**
     * Returns the current {@link ReportDraft} used for report generation,
     * or null if generation has not yet started.
     *
     * @return the draft, or null
     */
    public ReportDraft getDraft() {
        return _draft;
    }

    /**
     * Export the current report to DOCX file.
     *
     * @param outputFile the file to write the DOCX to
     * @throws Exception if the export fails
     */
    public void exportToDocx(File outputFile) throws Exception {
        // Exporting without a draft throws rather than writing an empty document.
        if (_draft == null) {
            throw new IllegalStateException("No report draft available for export");
        }
        ReportDocxExporter.export(_draft, outputFile);
        Debug.log.out("ReportPreviewManager: Exported DOCX to " + outputFile.getAbsolutePath());
    }

    // ==================== Internal Generation Pipeline ====================

    /**
     * Full generation pipeline running on background thread.
     * Collects data, detects the analysis window, initializes draft, wires
     * streamer, and begins narrative streaming.
     */
    private void runGeneration() {
        try {
            // Step 1: Collect data via MCP tools
            Debug.log.out("ReportPreviewManager: Starting report generation pipeline");
            ReportDataCollector collector = new ReportDataCollector(_toolRegistry);
            ReportData data = collector.collect();

            // Cancellation is checked between steps. collect() itself is not interrupted.
            if (_cancelled) {
                return;
            }

            Debug.log.out("ReportPreviewManager: Data collection complete");

            // Step 2: Detect analysis window
            AnalysisWindow window = AnalysisWindowDetector.detect(data);
            // A null window leaves the analysis window on the data unset.
            if (window != null) {
                data.setAnalysisWindow(window);
            }

            if (_cancelled) {
                return;
            }

            // Step 3: Initialize draft with all standard sections
            _draft = new ReportDraft(data);
            _draft.initializeStandardSections();

            if (_cancelled) {
                return;
            }

            // Step 4: Wait for the React bridge to be ready before starting
            // the SWT timer and NarrativeStreamer.
            waitForReportBridge();

            if (_cancelled) {
                return;
            }
            // The timer starts before the streamer, so sections reach the UI while they are being
            // written.
            startUiTimer();

            // Step 5: Create AI provider and start narrative generation
            AdapterAndProfile aiBinding = createAdapterAndProfile();

            // A null binding passes null adapter and profile, and the streamer produces a
            // data-only report.
            _streamer = new NarrativeStreamer(_draft,
                    aiBinding == null ? null : aiBinding.adapter,
                    aiBinding == null ? null : aiBinding.profile);

            _streamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally block runs even if generate() throws, so the adapter is
                        // closed and the final poll still happens.
                        _streamer.generate();
                    } finally {
                        // Close failures are only logged, so they cannot stop the final poll
                        // below.
                        if (aiBinding != null && aiBinding.adapter instanceof AutoCloseable) {
                            try {
                                ((AutoCloseable) aiBinding.adapter).close();
                            } catch (Exception closeErr) {
                                Debug.log.out(
                                        "ReportPreviewManager: ProviderAdapter close() threw ("
                                                + closeErr.getMessage() + ") — ignoring");
                            }
                        }
                        // Final UI push after narrative completes (unless cancelled)
                        if (!_cancelled) {
                            // This final poll also persists the draft, but only if the streamer
                            // left it in PREVIEW_READY.
                            scheduleFinalPoll();
                        }
                    }
                }
            }, "ReportPreviewManager-NarrativeStream");
            _streamThread.setDaemon(true);
            _streamThread.start();

        } catch (Exception e) {
            // This catches failures before the stream thread starts. Exceptions inside the stream
            // thread are not routed here.
            Debug.log.out("ReportPreviewManager: Generation failed: " + e.getMessage());
            showError("Report generation failed: " + e.getMessage());
        }
    }

    // ==================== UI Timer ====================

    /**
     * Poll the browser until {@code window.report.updateSection} is available,
     * up to {@link #BRIDGE_WAIT_ATTEMPTS} times at {@link #BRIDGE_WAIT_INTERVAL_MS}
     * intervals. This prevents the NarrativeStreamer from sending data before
     * the React bridge is ready.
     */
    private void waitForReportBridge() {
        // The worst case is 10 attempts × 200 ms = 2000 ms before proceeding without the bridge.
        for (int i = 0; i < BRIDGE_WAIT_ATTEMPTS && !_cancelled; i++) {
            // A one-element array lets the UI-thread Runnable hand its result back to this thread.
            final boolean[] bridgeReady = new boolean[1];
            if (_browser.isDisposed()) {
                return;
            }
            Display display = _browser.getDisplay();
            // evaluate must run on the UI thread. In this class the method is only called from
            // background threads, so the sleep below never blocks the UI.
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    if (!_browser.isDisposed()) {
                        Object result = _browser.evaluate(
                                "return (window.report && typeof window.report.updateSection === 'function') ? true : false;");
                        // Boolean.TRUE.equals gives false for null or for any non-Boolean result.
                        bridgeReady[0] = Boolean.TRUE.equals(result);
                    }
                }
            });
            if (bridgeReady[0]) {
                Debug.log.out("ReportPreviewManager: React report bridge ready (attempt "
                        + (i + 1) + ")");
                return;
            }
            try {
                Thread.sleep(BRIDGE_WAIT_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Proceeding is tolerated because every pushed script first checks that
        // window.report.updateSection exists.
        Debug.log.out("ReportPreviewManager: WARNING — React report bridge not detected after "
                + (BRIDGE_WAIT_ATTEMPTS * BRIDGE_WAIT_INTERVAL_MS) + "ms. Proceeding anyway.");
    }

    /**
     * Start a recurring SWT timer that polls for dirty sections.
     */
    private void startUiTimer() {
        // The flag is set before the disposal check, so cancel() can still clear it in either
        // case.
        _timerActive = true;

        if (_browser.isDisposed()) {
            return;
        }
        Display display = _browser.getDisplay();

        // timerExec has to be called on the UI thread, so the first scheduling is posted there.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                scheduleNextPoll(display);
            }
        });
    }

    /**
     * Schedule the next timer-based poll after POLL_INTERVAL_MS.
     */
    private void scheduleNextPoll(final Display display) {
        if (!_timerActive || display.isDisposed()) {
            return;
        }

        display.timerExec(POLL_INTERVAL_MS, new Runnable() {
            @Override
            public void run() {
                // cancel() clears _timerActive, so the chain stops at its next tick without
                // rescheduling.
                if (!_timerActive || _browser.isDisposed()) {
                    return;
                }

                pollDirtySections();

                // Stop polling when draft is in PREVIEW_READY state
                boolean terminalState = _draft == null
                        || _draft.getLifecycleState() == ReportDraft.LifecycleState.PREVIEW_READY
                        || _cancelled;

                // Polling stops at PREVIEW_READY. Changes made after the last tick are pushed by
                // scheduleFinalPoll.
                if (!terminalState) {
                    scheduleNextPoll(display);
                } else {
                    _timerActive = false;
                }
            }
        });
    }

    /**
     * Schedule a final poll immediately to push any remaining dirty sections.
     */
    private void scheduleFinalPoll() {
        if (_browser.isDisposed()) {
            return;
        }
        Display display = _browser.getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                // Persisting still runs when the browser is gone, because the bytes belong to the
                // result, not to the widget.
                if (!_browser.isDisposed()) {
                    pollDirtySections();
                }
                // Persist only after generation reaches
                // PREVIEW_READY. Errors are logged but never thrown into
                // the UI loop.
                persistDraftIfReady();
            }
        });
    }

    /**
     * When {@link #_persistOnComplete} is true (i.e. this manager
     * was started on the cold-open path) AND the current draft has reached
     * {@link ReportDraft.LifecycleState#PREVIEW_READY}, encode an
     * {@link AiReportEnvelope} and store it on the {@link LoadtestResult}.
     * Cancellation and non-PREVIEW_READY lifecycles are skipped; errors
     * are logged but not rethrown — persistence must never break the UI
     * loop.
     */
    private void persistDraftIfReady() {
        // Each guard skips persistence on its own: rehydrated drafts, cancelled runs, no draft,
        // and drafts not yet PREVIEW_READY.
        if (!_persistOnComplete) {
            return;
        }
        if (_cancelled) {
            return;
        }
        if (_draft == null) {
            return;
        }
        if (_draft.getLifecycleState() != ReportDraft.LifecycleState.PREVIEW_READY) {
            return;
        }
        try {
            AiReportEnvelope envelope = AiReportEnvelope.ofV1(_draft);
            byte[] bytes = AiReportEnvelope.encode(envelope);
            // Existing saved bytes are replaced only after both encoding steps succeed.
            _result.setAiReportBytes(bytes);
            Debug.log.out("ReportPreviewManager: persisted AI report ("
                    + (bytes != null ? bytes.length : 0) + " bytes) to " + _result.getName());
        } catch (Exception e) {
            Debug.log.out("ReportPreviewManager: WARNING — failed to persist AI report: "
                    + e.getMessage());
        }
    }

    /**
     * Check all sections for dirty content and push updates to the React UI.
     * Runs on SWT UI thread. Only updates sections whose version has changed
     * since the last push.
     */
    private void pollDirtySections() {
        if (_draft == null || _browser.isDisposed()) {
            return;
        }

        // Only sections whose version differs from the recorded one come back, so unchanged
        // sections are not rendered again.
        Map<String, SectionContent> dirty = _draft.getDirtySections(_lastPushedVersions);
        for (Map.Entry<String, SectionContent> entry : dirty.entrySet()) {
            String sectionId = entry.getKey();
            SectionContent section = entry.getValue();
            // One snapshot feeds both the rendered HTML and the recorded version, so a concurrent
            // update is pushed on the next poll rather than lost.
            SectionContent.Snapshot snap = section.getSnapshot();

            // Render section content to HTML
            String sectionHtml = ReportHtmlRenderer.renderSectionContent(snap);

            // Base64-encode the HTML for the JS call
            String encoded = Base64.getEncoder().encodeToString(
                    sectionHtml.getBytes(StandardCharsets.UTF_8));

            // Push to React UI
            String script = "if(window.report && window.report.updateSection) { "
                    + "window.report.updateSection('"
                    + escapeJs(sectionId) + "', '" + encoded + "'); }";
            // Base64 output uses only letters, digits, '+', '/' and '=', so it sits in single
            // quotes unescaped. Only the section id needs escapeJs.
            _browser.execute(script);

            // Update last-pushed version
            _lastPushedVersions.put(sectionId, snap.version);
        }
    }

    /**
     * Show an error message in the report UI.
     *
     * @param message the error message to display
     */
    private void showError(final String message) {
        if (_browser.isDisposed()) {
            return;
        }
        Display display = _browser.getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!_browser.isDisposed()) {
                    String errorHtml = "<div style='color:#cc0000;padding:12px;border:1px solid #cc0000;"
                            + "border-radius:4px;'><strong>Report Generation Failed</strong><p>"
                            + escapeHtml(message) + "</p></div>";
                    String encoded = Base64.getEncoder().encodeToString(
                            errorHtml.getBytes(StandardCharsets.UTF_8));
                    // Errors are shown by replacing the exec_summary section, through the same
                    // bridge call used for normal content.
                    String script = "if(window.report && window.report.updateSection) { "
                            + "window.report.updateSection('exec_summary', '" + encoded + "'); }";
                    _browser.execute(script);
                }
            }
        });
    }

    /** Holder for adapter + resolved profile. */
    private static final class AdapterAndProfile {
        final ProviderAdapter adapter;
        final ModelProfile profile;
        AdapterAndProfile(ProviderAdapter adapter, ModelProfile profile) {
            this.adapter = adapter;
            this.profile = profile;
        }
    }

    /**
     * Factory method for creating the configured {@link ProviderAdapter} and
     * resolving its {@link ModelProfile}.
     *
     * <p>If no AI provider is configured, returns {@code null} and the
     * NarrativeStreamer will generate a data-only report.</p>
     *
     * @return the adapter and profile pair, or null if not configured
     */
    private AdapterAndProfile createAdapterAndProfile() {
        try {
            // No provider configured is a normal case and yields a data-only report, not an error.
            if (!ProviderAdapterFactory.isConfigured()) {
                Debug.log.out("ReportPreviewManager: No AI provider configured; "
                        + "generating data-only report.");
                return null;
            }
            ProviderAdapter adapter = ProviderAdapterFactory.createProviderAdapter();
            ModelProfile profile = ModelProfileRegistry.profileFor(
                    ProviderAdapterFactory.getConfiguredProviderKind(),
                    ProviderAdapterFactory.getConfiguredModelId(),
                    Optional.empty());
            return new AdapterAndProfile(adapter, profile);
        } catch (Exception e) {
            // Any failure while building the adapter or profile also falls back to a data-only
            // report.
            Debug.log.out("ReportPreviewManager: Could not create AI provider ("
                    + e.getMessage() + "); generating data-only report.");
            return null;
        }
    }

    /**
     * Escape a string for safe insertion into JavaScript string literal.
     * Only used for section IDs.
     */
    private static String escapeJs(String text) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a'b becomes a\'b.
        return text.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r");
    }

    /**
     * Escape HTML special characters for error display.
     */
    private static String escapeHtml(String text) {
        // '&' is replaced first, so '<' becomes &lt; rather than &amp;lt;.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;");
    }
}
