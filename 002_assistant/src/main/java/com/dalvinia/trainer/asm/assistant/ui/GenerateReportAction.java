package com.dalvinia.trainer.asm.assistant.ui;

import com.aldelix.util.Debug;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;
import com.webperformance.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dashboard.DashboardEditor;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope;
import com.dalvinia.trainer.asm.assistant.report.ReportDraft;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Action to trigger AI-powered performance report generation for a test result.
 * Sets UI callbacks on the {@link DashboardEditor} so the React UI can trigger
 * report generation and request DOCX export.
 *
 * <p><strong>State persistence.</strong> On entry, this
 * action checks {@link LoadtestResult#getAiReportBytes()} and, if
 * bytes are present and decodable, rehydrates the editor's Report tab via
 * {@link ReportPreviewManager#display(ReportDraft)} without contacting an
 * AI provider. On successful fresh generation, the resulting
 * {@link ReportDraft} is encoded as an {@link AiReportEnvelope} and
 * attached to the result. Cancelled or failed generations
 * do <em>not</em> overwrite an existing saved report.</p>
 */
public class GenerateReportAction extends Action {

    private final NavigatorSelection _selection;

    // Active manager — used by callbacks from React UI
    private volatile ReportPreviewManager _activeManager;

    // Key under which the browser's current manager is stored
    private static final String MANAGER_DATA_KEY = GenerateReportAction.class.getName() + ".manager";

    /**
     * Constructor with navigator selection.
     *
     * @param selection the current navigator selection containing the test result
     */
    public GenerateReportAction(NavigatorSelection selection) {
        _selection = selection;
        setText("Generate AI Performance Report...");

        // Enable only when exactly one loadtest result selected
        setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
    }

    /**
     * Check if the current license has Pro entitlements for AI features.
     * Uses {@link AccountTierService} to determine the current tier.
     *
     * @return true if the current tier is PRO; false otherwise
     */
    private static boolean isProLicensed() {
        return AccountTierService.getCurrentTier() == AccountTierService.AccountTier.PRO;
    }

    @Override
    public void run() {
        if (_selection.getSelectedLoadtestResults().size() != 1) {
            return;
        }

        // Entitlement gate: check if the user's license has Pro entitlements.
        EntitlementGate.ensureEntitlementConfirmed(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        // The feature-gate dialog may let the user upgrade. The tier is read again afterwards, so
        // an upgrade made inside the dialog continues the flow.
        if (!isProLicensed()) {
            FeatureGateDialog.open(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    FeatureGate.AI_PERFORMANCE_REPORT);
            if (!isProLicensed()) {
                return; // User didn't upgrade — don't proceed
            }
        }

        // The size check above guarantees exactly one element, so next() cannot fail here.
        LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();

        // Step 1: Open the test result editor
        boolean opened = Navigator2.open(_selection, null);
        if (!opened) {
            MessageDialog.openError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Cannot Open Test Result",
                    "Unable to open the test result editor for: " + result.getName());
            return;
        }

        // Step 2: Get the DashboardEditor, creating it directly if
        // opening the result did not open it.
        DashboardEditor editor = DashboardEditor.getActiveInstance();
        if (editor == null) {
            // Force-create the dashboard editor via the factory method
            editor = DashboardEditor.ensureOpenForResult(result);
        }
        // The factory can also fail to produce an editor, so null is checked again after the
        // fallback.
        if (editor == null) {
            MessageDialog.openError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Dashboard Not Available",
                    "The metrics dashboard could not be opened. Please try again.");
            return;
        }

        // Step 3: Get the Browser widget
        final Browser browser = editor.getBrowser();
        // A disposed widget cannot evaluate scripts. Starting a manager on it would only end in
        // its dispose-time cancel.
        if (browser == null || browser.isDisposed()) {
            MessageDialog.openError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Dashboard Not Ready",
                    "The dashboard browser is not ready. Please wait for the dashboard to load and try again.");
            return;
        }

        // Step 4: Switch to the Report tab in the React UI before rehydrating
        editor.navigateToReportTab();

        // Step 5: Register callbacks for React UI interaction
        registerCallbacks(editor, browser, result);

        // Step 6: Either rehydrate from saved bytes or
        // kick off fresh generation via ReportPreviewManager.
        startReportGeneration(browser, result, false);

        Debug.log.out("GenerateReportAction: Report flow started for " + result.getName());
    }

    /**
     * Register callback consumers on the {@link DashboardEditor} for
     * regenerate and export operations triggered from the React UI.
     */
    private void registerCallbacks(DashboardEditor editor, Browser browser, LoadtestResult result) {
        // Regenerate callback: force-regenerates even when saved bytes exist.
        editor.setReportGenerationCallback(new Consumer<String>() {
            @Override
            public void accept(String configJson) {
                Debug.log.out("GenerateReportAction: React generateReport callback (force regen) with config: " + configJson);
                // Each Regenerate click replaces the current manager. It reuses the browser and
                // result captured when the callbacks were registered.
                startReportGeneration(browser, result, true);
            }
        });

        // DOCX export callback
        editor.setExportDocxCallback(new Runnable() {
            @Override
            public void run() {
                // exportToDocx reads _activeManager at call time, so it exports the manager
                // started most recently by this action.
                exportToDocx();
            }
        });
    }

    /**
     * Start (or restart) report generation for the given result.
     * Cancels any existing {@link ReportPreviewManager}, creates a new
     * one wired to a fresh {@link McpToolRegistry}, and decides between
     * rehydrating persisted bytes and running a fresh pipeline.
     *
     * @param browser             the React browser widget
     * @param result              the loadtest result
     * @param forceRegenerate     when {@code true}, skips the persisted-bytes
     *                            rehydrate path and always runs a fresh
     *                            pipeline (used by the Regenerate button).
     *                            When {@code false}, rehydrates from
     *                            {@link LoadtestResult#getAiReportBytes()}
     *                            if present, otherwise streams a new report.
     */
    private void startReportGeneration(Browser browser, LoadtestResult result,
            boolean forceRegenerate) {
        // Cancel any existing generation
        Object existing = browser.getData(MANAGER_DATA_KEY);
        // The manager is kept on the browser widget as well as on this action. Another
        // GenerateReportAction instance aimed at the same browser therefore also cancels the
        // earlier run.
        if (existing instanceof ReportPreviewManager) {
            ((ReportPreviewManager) existing).cancel();
        }

        // Each start gets its own registry rather than sharing one with the cancelled manager.
        McpToolRegistry registry = McpToolFactory.createRegistry();
        ReportPreviewManager manager = new ReportPreviewManager(browser, registry, result);
        // The manager is stored before start or display, so a later call can always find it and
        // cancel it.
        browser.setData(MANAGER_DATA_KEY, manager);
        _activeManager = manager;

        if (!forceRegenerate) {
            // When the result already has a saved AI report,
            // decode it and rehydrate the Report tab without calling any
            // AI provider.
            byte[] saved = result.getAiReportBytes();
            // Null or empty bytes skip decoding and go straight to fresh generation.
            if (saved != null && saved.length > 0) {
                try {
                    AiReportEnvelope envelope = AiReportEnvelope.decode(saved);
                    // A null envelope also falls through to fresh generation, with no log line.
                    if (envelope != null) {
                        ReportDraft savedDraft = envelope.asReportDraft();
                        manager.display(savedDraft);
                        Debug.log.out("GenerateReportAction: rehydrated saved report ("
                                + saved.length + " bytes) for " + result.getName());
                        // Returning here skips start(). display() turns persistence off, so
                        // rehydrating never rewrites the saved bytes.
                        return;
                    }
                } catch (Exception e) {
                    // On decode failure the saved bytes stay as they are. Only a later successful
                    // fresh generation replaces them.
                    Debug.log.out("GenerateReportAction: could not decode saved AI report ("
                            + e.getMessage() + "), regenerating from scratch.");
                    // Fall through to fresh generation
                }
            }
        }

        // Fresh generation path: first-time generation or forced regen
        // (regenerate re-runs the data collector + narrative streamer).
        manager.start();
    }

    /**
     * Export the current report to DOCX via a file save dialog.
     */
    private void exportToDocx() {
        ReportPreviewManager manager = _activeManager;
        // Both branches post their dialogs through asyncExec, so this method may be called from a
        // thread other than the UI thread.
        if (manager == null || manager.getDraft() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.openWarning(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            "No Report Available",
                            "Please generate a report first before exporting.");
                }
            });
            return;
        }

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // Show save dialog
                    FileDialog dialog = new FileDialog(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            SWT.SAVE);
                    dialog.setText("Export Report to DOCX");
                    dialog.setFilterExtensions(new String[] { "*.docx" });
                    dialog.setFilterNames(new String[] { "Word Document (*.docx)" });

                    // This gives names like performance_report_<yyyyMMdd>_<HHmmss>.docx. Two
                    // exports within the same second get the same default name.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    dialog.setFileName("performance_report_" + timestamp + ".docx");

                    String path = dialog.open();
                    // A null path means the user cancelled the dialog. Nothing is written and no
                    // message is shown.
                    if (path != null) {
                        File outputFile = new File(path);
                        // The manager was captured before asyncExec. The export uses that manager
                        // even if a Regenerate replaced _activeManager in the meantime.
                        manager.exportToDocx(outputFile);

                        MessageDialog.openInformation(
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                "Report Exported",
                                "Report exported successfully to:\n" + outputFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // Failures from the dialog and from the exporter end up in the same error
                    // dialog.
                    Debug.log.out("GenerateReportAction: DOCX export failed: " + e.getMessage());
                    MessageDialog.openError(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            "Export Failed",
                            "Failed to export report: " + e.getMessage());
                }
            }
        });
    }
}
