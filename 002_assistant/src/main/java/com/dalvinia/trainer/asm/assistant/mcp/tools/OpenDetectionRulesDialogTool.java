package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool that opens the Detection Rules preferences dialog in the UI.
 * Optionally selects a specific rule for review.
 */
public class OpenDetectionRulesDialogTool implements McpTool {

    /**
     * Must equal the id the detector preference page is registered under, or
     * createPreferenceDialogOn has no page to open.
     */
    private static final String DETECTOR_PAGE_ID =
            "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2";

    @Override
    public String getName() {
        return "open_detection_rules_dialog";
    }

    @Override
    public String getDescription() {
        return "Open the Detection Rules preferences dialog in the Load Tester UI. " +
               "Optionally specify a ruleName to highlight a specific rule for the user to review. " +
               "Use this after creating a detection rule to let the user examine and verify the rule.";
    }

    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        try {
            schema.put("type", "object");
            JSONObject properties = new JSONObject();

            // ruleName parameter (optional)
            JSONObject ruleNameProp = new JSONObject();
            ruleNameProp.put("type", "string");
            ruleNameProp.put("description", "Optional: Name of the detection rule to select/highlight in the dialog. " +
                    "This should match the detector.name property of the rule.");
            properties.put("ruleName", ruleNameProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray()); // No required parameters
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        return schema;
    }

    private static final String PENDING_RULE_PROPERTY = "asm.assistant.pending.rule.selection";

    /**
     * Replies once the UI runnable finishes or after about five seconds, whichever comes first.
     */
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        String ruleName = arguments.optString("ruleName", null);

        // Store the rule name in a system property so the dialog can read it when it opens
        if (ruleName != null && !ruleName.isEmpty()) {
            // The property is JVM-wide. It is set before the async open so the page can read it
            // when it is created.
            System.setProperty(PENDING_RULE_PROPERTY, ruleName);
        }

        JSONObject result = new JSONObject();
        boolean[] completed = new boolean[1];
        Exception[] error = new Exception[1];

        // Must run on UI thread
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // getActiveWorkbenchWindow returns null when no workbench window is active.
                    // The resulting exception is caught into error[0].
                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

                    // Open the preference dialog - rule name is already in system property
                    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                        shell,
                        DETECTOR_PAGE_ID,
                        null,
                        null  // Data is passed via system property instead
                    );

                    // A JFace dialog blocks in open until the user closes it, so this runnable
                    // usually finishes only after the dialog is dismissed.
                    dialog.open();

                    result.put("success", true);
                    result.put("message", "Detection Rules dialog opened successfully.");
                    if (ruleName != null && !ruleName.isEmpty()) {
                        result.put("selectedRule", ruleName);
                    }
                } catch (Exception e) {
                    error[0] = e;
                }
                completed[0] = true;
            }
        });

        // Wait for the UI thread to complete (with timeout)
        int waitCount = 0;
        // Polls at most 50 times at 100 ms each, so the caller waits about 5 seconds before
        // getting a reply.
        while (!completed[0] && waitCount < 50) {
            Thread.sleep(100);
            waitCount++;
        }

        // An error is reported only if the UI thread failed within the wait. A later failure does
        // not reach this reply.
        if (error[0] != null) {
            result.put("success", false);
            result.put("error", error[0].getMessage());
        } else if (!completed[0]) {
            // Async may not have completed but dialog should still open
            result.put("success", true);
            // Reached while the open is still pending or the dialog is still showing, so success
            // is reported without confirmation.
            result.put("message", "Detection Rules dialog opening...");
            if (ruleName != null && !ruleName.isEmpty()) {
                result.put("selectedRule", ruleName);
            }
        }

        return result;
    }
}
