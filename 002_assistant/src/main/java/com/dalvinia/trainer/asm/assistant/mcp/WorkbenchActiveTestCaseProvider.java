package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench-based implementation of ActiveTestCaseProvider.
 * 
 * This implementation inspects the active Eclipse workbench window to find the
 * currently open TestcaseEditor and extracts the test case from it.
 * 
 * It uses reflection to recognize the TestcaseEditorInput class and to read the
 * repository and test case names from it.
 * 
 * THREAD SAFETY: PlatformUI operations MUST be called on the SWT UI thread.
 * This class ensures all workbench access is properly marshaled to the UI thread.
 * 
 * REFRESH BEHAVIOR: Call refreshUI() after updating the TestCase to trigger
 * the UI to refresh.
 */
public class WorkbenchActiveTestCaseProvider extends ActiveTestCaseProvider {

    /**
     * Matched by fully qualified name rather than instanceof because this class is never imported.
     * The name must stay in step with the editor input class's actual package and name, or every
     * lookup returns null.
     */
    private static final String TESTCASE_EDITOR_INPUT_CLASS = 
        "com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput";

    /**
     * Returns the test case of the active TestcaseEditor, or else the one behind the current tree
     * selection, or null. Any workbench failure is swallowed and reported as null.
     */
    @Override
    public HTTPTestCase getActiveTestCase() {
        // Use array to capture result from anonymous inner class
        final HTTPTestCase[] result = new HTTPTestCase[1];
        
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return null;
        }
        
        // Workbench access must run on the SWT UI thread. A non-null current display means this
        // thread already is the UI thread. Otherwise syncExec blocks until the runnable finishes,
        // so result[0] is set before it is read.
        if (Display.getCurrent() != null) {
            // Already on UI thread
            result[0] = getActiveTestCaseInternal();
        } else {
            // Marshal to UI thread
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    result[0] = getActiveTestCaseInternal();
                }
            });
        }
        
        // If no active editor, try to get test case from selection
        if (result[0] == null) {
            // This fallback runs on the calling thread, after the UI-thread lookup has finished.
            // It is also reached when that lookup failed with an exception, since failures come
            // back as null.
            result[0] = getTestCaseFromSelection();
        }
        
        return result[0];
    }
    
    /**
     * Attempts to get the test case from the currently selected tree element.
     * This is a fallback when there's no active editor.
     * @return The test case from the selection, or null if none found
     */
    private HTTPTestCase getTestCaseFromSelection() {
        // Try to get selected transaction first
        ActiveSelectionProvider selectionProvider = new ActiveSelectionProvider();
        // A selected transaction is checked first, so its owning test case wins over a selected
        // test case.
        ActiveSelectionProvider.TransactionInfo txnInfo = selectionProvider.getSelectedTransaction();
        if (txnInfo != null && txnInfo.testCase != null) {
            return txnInfo.testCase;
        }
        
        // Try to get selected test case
        ActiveSelectionProvider.TestCaseInfo tcInfo = selectionProvider.getSelectedTestCase();
        if (tcInfo != null && tcInfo.testCase != null) {
            return tcInfo.testCase;
        }
        
        return null;
    }
    
    /**
     * Must run on the UI thread. Every missing link in the workbench, window, page, editor and
     * input chain yields null rather than an exception.
     */
    private HTTPTestCase getActiveTestCaseInternal() {
        try {
            // Check if workbench is running
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }
            
            // Get active workbench window
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            // The active window is null when no workbench window has focus. In that case the first
            // open window stands in, so a call from outside the workbench still finds an editor.
            if (window == null) {
                // Try to get any window
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }
            
            // Get active page
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return null;
            }
            
            // Get active editor
            IEditorPart editor = page.getActiveEditor();
            if (editor == null) {
                return null;
            }
            
            // Get editor input
            IEditorInput input = editor.getEditorInput();
            
            // Check if it's a TestcaseEditorInput using reflection
            if (!isTestcaseEditorInput(input)) {
                return null;
            }
            
            // Extract repository name and testcase name using reflection
            String repositoryName = invokeStringMethod(input, "getRepositoryName");
            String testcaseName = invokeStringMethod(input, "getTestcaseName");
            
            // Both names are required. A getter that is absent, throws or returns null ends the
            // lookup here.
            if (repositoryName == null || testcaseName == null) {
                return null;
            }
            
            // Get repository and test case
            Repository repository = RepositoryManager.getInstance().getRepository(repositoryName);
            if (repository == null) {
                return null;
            }
            
            // Null when the repository holds no test case of that name.
            return repository.getTestCase(testcaseName);
            
        } catch (Exception e) {
            // Log error but don't throw
            System.err.println("ActiveTestCaseProvider: Error getting active test case: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Same lookup as getActiveTestCase, but with no selection fallback. The SWT-missing error is
     * caught here so the call degrades to null where SWT classes cannot be loaded.
     */
    @Override
    public BrowserTestcase getActiveBrowserTestcase() {
        // Use array to capture result from anonymous inner class
        final BrowserTestcase[] result = new BrowserTestcase[1];
        
        Display display;
        try {
            display = Display.getDefault();
        } catch (NoClassDefFoundError e) {
            // SWT classes not available in this context
            return null;
        }
        
        if (display.isDisposed()) {
            return null;
        }
        
        if (Display.getCurrent() != null) {
            // Already on UI thread
            result[0] = getActiveBrowserTestcaseInternal();
        } else {
            // Marshal to UI thread
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    result[0] = getActiveBrowserTestcaseInternal();
                }
            });
        }
        
        return result[0];
    }
    
    private BrowserTestcase getActiveBrowserTestcaseInternal() {
        try {
            // Check if workbench is running
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }
            
            // Get active workbench window
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                // Try to get any window
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }
            
            // Get active page
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return null;
            }
            
            // Get active editor
            IEditorPart editor = page.getActiveEditor();
            if (editor == null) {
                return null;
            }
            
            // Get editor input
            IEditorInput input = editor.getEditorInput();
            
            // Check if it's a TestcaseEditorInput using reflection
            if (!isTestcaseEditorInput(input)) {
                return null;
            }
            
            // Extract repository name and testcase name using reflection
            String repositoryName = invokeStringMethod(input, "getRepositoryName");
            String testcaseName = invokeStringMethod(input, "getTestcaseName");
            
            if (repositoryName == null || testcaseName == null) {
                return null;
            }
            
            // Get repository and browser test case
            Repository repository = RepositoryManager.getInstance().getRepository(repositoryName);
            if (repository == null) {
                return null;
            }
            
            // The same editor input type serves both kinds of test case. Null is returned when the
            // named entry is not a browser test case in this repository.
            return repository.getBrowserTestcase(testcaseName);
            
        } catch (Exception e) {
            // Log error but don't throw
            System.err.println("ActiveTestCaseProvider: Error getting active browser test case: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Checks if the editor input is a TestcaseEditorInput using reflection.
     * @param input The editor input to check
     * @return true if it's a TestcaseEditorInput
     */
    private boolean isTestcaseEditorInput(IEditorInput input) {
        if (input == null) {
            return false;
        }
        
        // Check class hierarchy
        Class<?> clazz = input.getClass();
        // Walks the superclass chain and compares each class and its directly declared interfaces
        // by name. An interface inherited only through another interface is not matched.
        while (clazz != null) {
            if (TESTCASE_EDITOR_INPUT_CLASS.equals(clazz.getName())) {
                return true;
            }
            // Check interfaces too
            for (Class<?> iface : clazz.getInterfaces()) {
                if (TESTCASE_EDITOR_INPUT_CLASS.equals(iface.getName())) {
                    return true;
                }
            }
            clazz = clazz.getSuperclass();
        }
        
        return false;
    }
    
    /**
     * Invokes a method on the object that returns a String.
     * @param target The object to invoke the method on
     * @param methodName The name of the method to invoke
     * @return The string result, or null if the method fails
     */
    private String invokeStringMethod(Object target, String methodName) {
        try {
            // getMethod finds only public no-argument methods, including inherited ones. A missing
            // method, an access failure or an exception thrown by the getter all yield null.
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            // Any non-String result is converted with toString.
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public Repository getActiveRepository() {
        // Use array to capture result from anonymous inner class
        final Repository[] result = new Repository[1];
        
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return null;
        }
        
        if (Display.getCurrent() != null) {
            // Already on UI thread
            result[0] = getActiveRepositoryInternal();
        } else {
            // Marshal to UI thread
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    result[0] = getActiveRepositoryInternal();
                }
            });
        }
        
        return result[0];
    }
    
    /**
     * Needs only the repository name, so it succeeds even when the test case name is unavailable.
     */
    private Repository getActiveRepositoryInternal() {
        try {
            // Check if workbench is running
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }
            
            // Get active workbench window
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                // Try to get any window
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }
            
            // Get active page
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return null;
            }
            
            // Get active editor
            IEditorPart editor = page.getActiveEditor();
            if (editor == null) {
                return null;
            }
            
            // Get editor input
            IEditorInput input = editor.getEditorInput();
            
            // Check if it's a TestcaseEditorInput using reflection
            if (!isTestcaseEditorInput(input)) {
                return null;
            }
            
            // Extract repository name using reflection
            String repositoryName = invokeStringMethod(input, "getRepositoryName");
            // A null or failing getRepositoryName ends the lookup with null.
            if (repositoryName == null) {
                return null;
            }
            
            // Get repository
            return RepositoryManager.getInstance().getRepository(repositoryName);
            
        } catch (Exception e) {
            // Log error but don't throw
            System.err.println("ActiveTestCaseProvider: Error getting active repository: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Refreshes the UI to reflect changes made to test case entities.
     * Uses the WpiCore plugin's RefreshManager to trigger a full UI refresh.
     */
    @Override
    public void refreshUI() {
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        
        // Blocks the caller until the refresh has run on the UI thread.
        Runnable refreshAction = new Runnable() {
            @Override
            public void run() {
                // Null makes the refresh take its class loader from the active editor. With no
                // active editor, nothing is refreshed and only a message is printed.
                refreshUIWithClassLoader(null);
            }
        };
        
        if (Display.getCurrent() != null) {
            // Already on UI thread
            refreshAction.run();
        } else {
            // Marshal to UI thread
            display.syncExec(refreshAction);
        }
    }
    
    /**
     * Internal method to refresh the UI using the WpiCore plugin's RefreshManager.
     * Called on the UI thread.
     * @param wpiCoreClassLoader The classloader for WpiCore classes, or null to use the editor's classloader
     */
    private void refreshUIWithClassLoader(ClassLoader wpiCoreClassLoader) {
        // Must run on the UI thread because it reaches the active editor. RefreshManager is loaded
        // through the editor's class loader, so the active editor's class must belong to the
        // bundle that can see RefreshManager. Otherwise loadClass throws and the refresh is
        // skipped with a message.
        try {
            // If we don't have the WpiCore classloader, try to get it from the active editor
            if (wpiCoreClassLoader == null) {
                IEditorPart editor = getActiveEditor();
                if (editor != null) {
                    wpiCoreClassLoader = editor.getClass().getClassLoader();
                }
            }
            
            if (wpiCoreClassLoader == null) {
                System.err.println("ActiveTestCaseProvider: Could not refresh UI: No WpiCore classloader available");
                return;
            }
            
            // Load the RefreshManager class
            Class<?> refreshManagerClass = wpiCoreClassLoader.loadClass(
                "com.dalvinia.plugin.wpicore.view.selection.RefreshManager");
            
            // Get the singleton instance
            java.lang.reflect.Method getInstanceMethod = refreshManagerClass.getMethod("getInstance");
            // getInstance is static, so the target is null.
            Object refreshManager = getInstanceMethod.invoke(null);
            
            // Call refreshNow() to perform an immediate refresh
            java.lang.reflect.Method refreshNowMethod = refreshManagerClass.getMethod("refreshNow");
            // Any failure in loading or invoking is caught below. refreshUI never throws from
            // here.
            refreshNowMethod.invoke(refreshManager);
            
        } catch (Exception e) {
            System.err.println("ActiveTestCaseProvider: Could not refresh UI: " + e.getMessage());
        }
    }
    
    /**
     * Updates specific elements in the URL viewer instead of refreshing the entire tree.
     * Falls back to a full refresh when no editor or viewer is available.
     * Uses reflection to reach the WpiCore plugin classes.
     * 
     * @param elements The elements to refresh
     * @param properties The properties that were changed
     */
    @Override
    public void updateViewerElements(final Object[] elements, final String[] properties) {
        // As in getActiveBrowserTestcase, a missing SWT class turns the call into a no-op.
        Display display = null;
        try {
            display = Display.getDefault();
        } catch (NoClassDefFoundError e) {
            // SWT classes not available in this context
            return;
        }
        if (display == null || display.isDisposed()) {
            return;
        }
        
        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs inside the UI runnable, so the workbench lookup happens on the UI
                    // thread.
                    IEditorPart editor = getActiveEditor();
                    if (editor == null) {
                        // No active editor - fall back to full refresh
                        refreshUIWithClassLoader(null);
                        return;
                    }
                    
                    // The UrlViewer type must come from the editor's class loader. A Class loaded
                    // elsewhere would not match what the editor's getAdapter compares against.
                    ClassLoader wpiCoreClassLoader = editor.getClass().getClassLoader();
                    
                    // Try to get the UrlViewer from the editor
                    Class<?> urlViewerClass = wpiCoreClassLoader.loadClass(
                        "com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer");
                    
                    // Null when the editor does not adapt to UrlViewer. That case falls back to a
                    // full refresh below.
                    Object viewer = editor.getAdapter(urlViewerClass);
                    
                    if (viewer != null) {
                        // Call update() on the viewer with the elements and properties
                        java.lang.reflect.Method updateMethod = urlViewerClass.getMethod(
                            "update", Object[].class, String[].class);
                        // Requires a public update(Object[], String[]) on the viewer class. The
                        // arrays are passed through unchanged, including null.
                        updateMethod.invoke(viewer, elements, properties);
                    } else {
                        // No viewer found - fall back to full refresh
                        refreshUIWithClassLoader(wpiCoreClassLoader);
                    }
                    
                } catch (Exception e) {
                    // Log and fall back to full refresh
                    System.err.println("ActiveTestCaseProvider: Could not perform targeted UI update: " + e.getMessage());
                    // Null makes the fallback look up the active editor again for its class
                    // loader. If that still fails, only a message is printed.
                    refreshUIWithClassLoader(null);
                }
            }
        };
        
        if (Display.getCurrent() != null) {
            // Already on UI thread
            uiUpdate.run();
        } else {
            // Marshal to UI thread
            display.syncExec(uiUpdate);
        }
    }
    
    /**
     * Gets the currently active editor part.
     * @return The active editor part, or null if none
     */
    private IEditorPart getActiveEditor() {
        // Callers invoke this only from code already running on the UI thread. Any exception is
        // reported as null, the same as having no editor.
        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }
            
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            // Same fallback as the lookups above: use the first open window when none is active.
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
            
            return page.getActiveEditor();
            
        } catch (Exception e) {
            return null;
        }
    }
}
