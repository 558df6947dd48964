/*
 * Exposes an MCP tool that builds a LoadProfile from named testcases of the active repository,
 * stores it, and tries to show it in the load configuration editor. execute checks the arguments
 * and resolves each name as an HTTP testcase, falling back to a browser testcase, while collecting
 * names it cannot resolve. It then sets a fixed duration and sample period, rejects a name already
 * used, and adds the profile to the repository. The editor is opened on the SWT UI thread through
 * EditorManager, looked up by reflection via the active editor's class loader; failure there only
 * sets editorOpened to false. Rejected input returns success false with a title and a message.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.util.Duration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateLoadProfileTool implements McpTool {

    /**
     * May be null; execute checks for that before asking it for the repository.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public CreateLoadProfileTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "create_load_profile";
    }

    @Override
    public String getDescription() {
        return "Create a new load profile in the active repository using named testcases. Requires a profile name, testcase list with weights, duration (minutes), and sample period (seconds). Opens the load configuration editor after creating the profile so the user can see and configure it.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject name = new JSONObject();
            name.put("type", "string");
            name.put("description", "Name for the new load profile");
            properties.put("name", name);

            JSONObject testcases = new JSONObject();
            testcases.put("type", "array");
            JSONObject tcItem = new JSONObject();
            tcItem.put("type", "object");
            JSONObject tcProps = new JSONObject();
            JSONObject tcName = new JSONObject();
            tcName.put("type", "string");
            tcName.put("description", "Existing testcase name in the repository");
            tcProps.put("testcaseName", tcName);
            JSONObject weight = new JSONObject();
            weight.put("type", "integer");
            weight.put("description", "User weight for testcase (default 1)");
            weight.put("minimum", 1);
            tcProps.put("weight", weight);
            tcItem.put("properties", tcProps);
            // Only testcaseName is required per item; a missing weight falls back to 1 in execute.
            tcItem.put("required", new JSONArray().put("testcaseName"));
            testcases.put("items", tcItem);
            properties.put("testcases", testcases);

            JSONObject duration = new JSONObject();
            duration.put("type", "integer");
            duration.put("description", "Duration of the load test in minutes");
            // These schema defaults only document behaviour; execute applies the same 30 and 10
            // through optInt, so both places must change together.
            duration.put("default", 30);
            duration.put("minimum", 1);
            properties.put("durationMinutes", duration);

            JSONObject samplePeriod = new JSONObject();
            samplePeriod.put("type", "integer");
            samplePeriod.put("description", "Sample period in seconds");
            samplePeriod.put("default", 10);
            samplePeriod.put("minimum", 1);
            properties.put("samplePeriodSeconds", samplePeriod);

            schema.put("properties", properties);
            JSONArray required = new JSONArray();
            required.put("name");
            required.put("testcases");
            schema.put("required", required);
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A null provider and a null repository give the same error, so no lookup is attempted
            // without a repository.
            Repository repository = testCaseProvider != null ? testCaseProvider.getActiveRepository() : null;
            if (repository == null) {
                return error("No repository available", "Open a repository (.wpt7) before creating a load profile.");
            }

            // Defaulting to "" and trimming turns a missing name and a whitespace-only name into
            // the same rejection.
            String profileName = args.optString("name", "").trim();
            if (profileName.isEmpty()) {
                return error("Missing profile name", "Parameter 'name' is required.");
            }

            JSONArray testcaseArray = args.optJSONArray("testcases");
            if (testcaseArray == null || testcaseArray.length() == 0) {
                return error("No testcases provided", "Provide at least one testcase with weights.");
            }

            int durationMinutes = args.optInt("durationMinutes", 30);
            int samplePeriodSeconds = args.optInt("samplePeriodSeconds", 10);

            List<String> missing = new ArrayList<>();
            // The profile is built before the duplicate-name check but only reaches the repository
            // after every check passes; on any early return it is discarded.
            LoadProfile profile = new LoadProfile(profileName);

            for (int i = 0; i < testcaseArray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // ends up as a RuntimeException.
                JSONObject tc = testcaseArray.getJSONObject(i);
                String name = tc.optString("testcaseName", "").trim();
                int weight = tc.optInt("weight", 1);
                // Blank names are skipped silently and not reported as missing. An array holding
                // only blank names therefore yields a profile with no entries.
                if (name.isEmpty()) {
                    continue;
                }
                ITestcase testcase = findTestcase(repository, name);
                if (testcase == null) {
                    missing.add(name);
                    continue;
                }
                LoadProfileEntry entry = new LoadProfileEntry(testcase);
                // A weight of 0 or less leaves the entry's own default weight instead of applying
                // the value; e.g. weight 0 skips setWeight.
                if (weight > 0) {
                    entry.setWeight(weight);
                }
                profile.add(entry);
            }

            // One unknown name aborts the whole call and nothing is stored. With names "A" and "B"
            // where only B is unknown, the result carries missing ["B"].
            if (!missing.isEmpty()) {
                JSONObject result = error("Testcases not found", "Some testcases were not found in the repository.");
                result.put("missing", new JSONArray(missing));
                return result;
            }

            Duration duration = new Duration(durationMinutes, Duration.Unit.MINUTES);
            TestDurationConfiguration config = new FixedDurationConfiguration(duration);
            profile.setTestDurationConfiguration(config);
            // Converts seconds to milliseconds: the default 10 becomes 10000.
            profile.setSamplePeriod(samplePeriodSeconds * 1000);

            // Check for existing profile with same name
            if (repository.getLoadtest(profileName) != null) {
                return error("Profile already exists", "A load profile named '" + profileName + "' already exists. Choose a different name.");
            }

            repository.addProfile(profile);

            // Open the load configuration editor
            boolean editorOpened = openLoadConfigEditor(repository, profile);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("profileName", profileName);
            result.put("testcaseCount", profile.getNumberEntries());
            result.put("estimatedDurationMs", profile.getTotalDuration());
            result.put("samplePeriodSeconds", samplePeriodSeconds);
            result.put("editorOpened", editorOpened);
            result.put("message", "Load profile '" + profileName + "' created" + (editorOpened ? " and opened in editor" : ""));
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create load profile", e);
        }
    }

    private ITestcase findTestcase(Repository repository, String name) {
        // HTTP testcases are searched first, so if both kinds share a name the HTTP testcase is
        // used.
        HTTPTestCase http = repository.getTestCase(name);
        if (http != null) {
            return http;
        }
        BrowserTestcase browser = repository.getBrowserTestcase(name);
        if (browser != null) {
            return browser;
        }
        return null;
    }

    /**
     * Unlike a swallowing helper, this lets JSONException propagate; every caller sits inside
     * execute's try block.
     */
    private JSONObject error(String title, String message) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", title);
        result.put("message", message);
        return result;
    }

    /**
     * Opens the load configuration editor for the given profile,
     * looking up the editor manager by reflection.
     */
    private boolean openLoadConfigEditor(Repository repository, LoadProfile profile) {
        // A one-element array lets the anonymous Runnable report back, because locals it captures
        // must be effectively final.
        final boolean[] result = {false};
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return false;
        }
        
        Runnable openAction = new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the wpicore classloader from the active editor
                    ClassLoader wpiCoreClassLoader = getWpiCoreClassLoader();
                    if (wpiCoreClassLoader == null) {
                        System.err.println("CreateLoadProfileTool: Could not get WpiCore classloader");
                        return;
                    }
                    
                    Class<?> editorManagerClass = wpiCoreClassLoader.loadClass(
                        "com.dalvinia.plugin.wpicore.editors.EditorManager");
                    // getInstance is static, hence the null receiver in the invoke call.
                    Method getInstanceMethod = editorManagerClass.getMethod("getInstance");
                    Object editorManager = getInstanceMethod.invoke(null);
                    
                    // The lookup is by exact parameter types, so a changed signature throws
                    // NoSuchMethodException. The catch below logs it and result stays false.
                    Method openMethod = editorManagerClass.getMethod(
                        "openLoadtestConfigEditor",
                        Repository.class, LoadProfile.class, boolean.class);
                    
                    openMethod.invoke(editorManager, repository, profile, true);
                    result[0] = true;
                } catch (Exception e) {
                    System.err.println("CreateLoadProfileTool: Could not open editor: " + e.getMessage());
                }
            }
        };
        
        // On the UI thread the action runs directly. From any other thread syncExec blocks until
        // the UI thread has run it, so result[0] is final before it is read.
        if (Display.getCurrent() != null) {
            openAction.run();
        } else {
            display.syncExec(openAction);
        }
        return result[0];
    }
    
    /**
     * Gets the WpiCore plugin's classloader by examining the currently active editor.
     */
    private ClassLoader getWpiCoreClassLoader() {
        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }
            
            // With no active window, the first open window is used; with none at all there is no
            // editor to take a class loader from.
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }
            
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return null;
            }
            
            IEditorPart editor = page.getActiveEditor();
            if (editor == null) {
                return null;
            }
            
            // Any exception during the lookup is turned into null, which the caller treats as
            // "editor not opened".
            return editor.getClass().getClassLoader();
        } catch (Exception e) {
            return null;
        }
    }
}
