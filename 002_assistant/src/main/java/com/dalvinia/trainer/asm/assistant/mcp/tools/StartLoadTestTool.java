/*
 * Starts a load test for a named profile of the active repository from an MCP call. execute checks
 * the repository and arguments on the calling thread, then uses Display.syncExec to run
 * startOnUiThread on the SWT thread and waits for it. startOnUiThread loads the start command
 * class by name through reflection, builds it with the profile, repository and active workbench
 * window, optionally calls its validate method, then calls run. Each outcome, reflection failures
 * included, is returned as a JSON object with a success flag instead of an exception.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import java.lang.reflect.InvocationTargetException;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to start a load test from an existing profile.
 */
public class StartLoadTestTool implements McpTool {

    /**
     * May be null; execute treats a null provider the same as having no open repository.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public StartLoadTestTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "start_load_test";
    }

    @Override
    public String getDescription() {
        return "Start a load test from an existing load profile. Performs the same validation as the UI Start button.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            JSONObject properties = new JSONObject();

            JSONObject profile = new JSONObject();
            profile.put("type", "string");
            profile.put("description", "Name of the load profile to run");
            properties.put("profileName", profile);

            JSONObject skipValidation = new JSONObject();
            skipValidation.put("type", "boolean");
            skipValidation.put("description", "If true, attempt to start even if validation fails");
            skipValidation.put("default", false);
            properties.put("skipValidation", skipValidation);

            schema.put("properties", properties);
            JSONArray required = new JSONArray();
            required.put("profileName");
            schema.put("required", required);
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        Repository repository = testCaseProvider != null ? testCaseProvider.getActiveRepository() : null;
        if (repository == null) {
            return error("No repository available", "Open a repository (.wpt7) and select a profile.");
        }

        // optString with an empty default plus trim sends a missing, blank or whitespace-only name
        // to the same "Missing profileName" error, e.g. "  " becomes "".
        String profileName = args.optString("profileName", "").trim();
        if (profileName.isEmpty()) {
            return error("Missing profileName", "Parameter 'profileName' is required.");
        }

        // Lookup uses the trimmed name, so " Peak " searches for "Peak".
        LoadProfile profile = repository.getLoadtest(profileName);
        if (profile == null) {
            return error("Profile not found", "Load profile '" + profileName + "' was not found.");
        }

        boolean skipValidation = args.optBoolean("skipValidation", false);

        // Ensure UI-bound command runs on SWT thread
        final JSONObject[] response = new JSONObject[1];
        // syncExec blocks until the lambda has run on the UI thread, so response[0] is filled when
        // read below; the one-element array is needed because a lambda may only capture
        // effectively final locals.
        Display display = Display.getDefault();
        display.syncExec(() -> response[0] = startOnUiThread(profile, repository, skipValidation));

        return response[0];
    }

    private JSONObject startOnUiThread(LoadProfile profile, Repository repository, boolean skipValidation) {
        try {
            Class<?> cmdClass = Class.forName("com.dalvinia.plugin.wpicore.playback.StartLoadTestCommand");
            // Outside a running workbench the window is null and is still passed to the
            // constructor.
            IWorkbenchWindow window = PlatformUI.isWorkbenchRunning()
                ? PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                : null;

            Object command = cmdClass.getConstructor(LoadProfile.class, Repository.class, IWorkbenchWindow.class)
                .newInstance(profile, repository, window);

            // With skipValidation true, validate is never invoked and canRun stays true; otherwise
            // its Boolean result is unboxed into canRun.
            boolean canRun = true;
            if (!skipValidation) {
                canRun = (Boolean) cmdClass.getMethod("validate").invoke(command);
            }
            if (!canRun) {
                return safeError("Validation failed", "Load test validation did not pass; check replay/engine/licensing.");
            }

            // The reply says "STARTING" as soon as run returns, not after the test is seen
            // running.
            cmdClass.getMethod("run", boolean.class).invoke(command, true);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("profileName", profile.getName());
            result.put("status", "STARTING");
            result.put("message", "Load test starting via StartLoadTestCommand.");
            return result;
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the constructor, validate or run arrive wrapped, so the
            // cause's message is reported rather than the wrapper's.
            return safeError("Failed to start load test", e.getCause().getMessage());
        } catch (ClassNotFoundException e) {
            // Reached when the command class cannot be loaded by name from this code's class
            // loader.
            return safeError("StartLoadTestCommand not available", "Could not find StartLoadTestCommand class; start the test manually from the UI.");
        } catch (Exception e) {
            return safeError("Failed to start load test", e.getMessage());
        }
    }

    /**
     * Each put has its own try, so a failure on one field still lets the others be added.
     */
    private JSONObject error(String title, String message) {
        JSONObject o = new JSONObject();
        try { o.put("success", false); } catch (JSONException ignore) {}
        try { o.put("error", title); } catch (JSONException ignore) {}
        try { o.put("message", message); } catch (JSONException ignore) {}
        return o;
    }

    /**
     * Only delegates to error with the same arguments.
     */
    private JSONObject safeError(String title, String message) {
        return error(title, message);
    }
}
