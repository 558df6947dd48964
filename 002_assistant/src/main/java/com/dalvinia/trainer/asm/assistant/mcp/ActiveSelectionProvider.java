package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Provides access to the currently selected transaction or test case 
 * in the Trainer workbench.
 * 
 * Uses reflection to access the WPI Core selection interfaces.
 */
public class ActiveSelectionProvider {
    
    /** Interface names used for reflection-based type checking */
    private static final String ITRANSACTION_SELECTION_INTERFACE = 
        "com.dalvinia.plugin.wpicore.selections.iTransactionSelection";
    /**
     * These names are compared with Class.getName() exactly, case included, so a selection whose
     * interface name differs in any character counts as not matching.
     */
    private static final String ITESTCASE_SELECTION_INTERFACE =
        "com.dalvinia.plugin.wpicore.selections.ITestcaseSelection";
    private static final String ISINGLE_TESTCASE_ELEMENT_SELECTION_INTERFACE =
        "com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection";

    
    /**
     * Information about the currently selected transaction.
     */
    public static class TransactionInfo {
        /** The selected HttpTransaction */
        public final HttpTransaction transaction;
        
        /** The containing WebPage */
        public final WebPage webPage;
        
        /** The root or replay HTTPTestCase (may be null) */
        public final HTTPTestCase testCase;
        
        /** Full URL of the transaction request */
        public final String url;
        
        /** Page index within the test case (0-based, or -1 if unknown) */
        public final int pageIndex;
        
        /** Transaction index within the page (0-based, or -1 if unknown) */
        public final int transactionIndex;
        
        /** 
         * True if this selection is within a Replay result.
         */
        public final boolean isReplay;
        
        /** 
         * The name of the Replay if isReplay is true.
         */
        public final String replayName;
        
        /**
         * Only fields are copied, not the objects they point to: the info is a snapshot of which
         * objects were selected, while the transaction, page and test case stay shared with the
         * live model.
         */
        TransactionInfo(HttpTransaction txn, WebPage page, HTTPTestCase tc, 
                        String requestUrl, int pageIdx, int txnIdx,
                        boolean fromReplay, String replay) {
            this.transaction = txn;
            this.webPage = page;
            this.testCase = tc;
            this.url = requestUrl;
            this.pageIndex = pageIdx;
            this.transactionIndex = txnIdx;
            this.isReplay = fromReplay;
            this.replayName = replay;
        }
    }
    
    /**
     * Information about the currently selected test case or web page.
     * Used when selection is at test case or web page level rather than transaction level.
     */
    public static class TestCaseInfo {
        /** The test case (for HTTPTestCase selections or test case within a Replay) */
        public final HTTPTestCase testCase;
        
        /** The web page (for WebPage selections) */
        public final WebPage webPage;
        
        /** True if this selection is within a Replay result */
        public final boolean isReplay;
        
        /** The name of the Replay if isReplay is true */
        public final String replayName;
        
        /** What level of selection this is (testcase or webpage) */
        public final String selectionLevel;
        
        /**
         * level is "testcase" or "webpage" as set by this class; webPage is null whenever level is
         * "testcase".
         */
        TestCaseInfo(HTTPTestCase tc, WebPage page, boolean fromReplay, String replay, String level) {
            this.testCase = tc;
            this.webPage = page;
            this.isReplay = fromReplay;
            this.replayName = replay;
            this.selectionLevel = level;
        }
    }
    
    /**
     * Gets information about the currently selected transaction in the workbench.
     * 
     * The selection is read on the UI thread; calls from other threads are
     * marshalled via syncExec.
     * 
     * @return TransactionInfo or null if no transaction is selected
     */
    public TransactionInfo getSelectedTransaction() {
        // Must access selection on UI thread
        final TransactionInfo[] result = new TransactionInfo[1];
        Display display = Display.getDefault();
        
        // syncExec cannot run on a disposed display, so a closing workbench yields null instead.
        if (display.isDisposed()) {
            return null;
        }
        
        // getCurrent() is non-null only on a thread that owns a display, so the lookup runs
        // directly here; any other thread blocks until the UI thread has run it.
        if (Display.getCurrent() != null) {
            // Already on UI thread
            result[0] = getSelectedTransactionInternal();
        } else {
            // Blocking call on the UI thread
            display.syncExec(new Runnable() {
                public void run() {
                    // The one-element array carries the result out of the Runnable, which cannot
                    // assign to an outer local variable.
                    result[0] = getSelectedTransactionInternal();
                }
            });
        }
        
        // Null covers both "nothing selected" and any error, since the internal lookup swallows
        // exceptions.
        return result[0];
    }
    
    /**
     * Gets information about the currently selected test case or web page.
     * This handles selections at the test case level (not transaction level).
     * Works with both regular HTTPTestCases and Replay test cases.
     * 
     * The selection is read on the UI thread; calls from other threads are
     * marshalled via syncExec.
     * 
     * @return TestCaseInfo or null if no test case/web page is selected
     */
    public TestCaseInfo getSelectedTestCase() {
        // Must access selection on UI thread
        final TestCaseInfo[] result = new TestCaseInfo[1];
        Display display = Display.getDefault();
        
        if (display.isDisposed()) {
            return null;
        }
        
        // Same threading rules as getSelectedTransaction.
        if (Display.getCurrent() != null) {
            // Already on UI thread
            result[0] = getSelectedTestCaseInternal();
        } else {
            // Blocking call on the UI thread
            display.syncExec(new Runnable() {
                public void run() {
                    result[0] = getSelectedTestCaseInternal();
                }
            });
        }
        
        return result[0];
    }
    
    /**
     * Internal implementation for getting selected test case info.
     * Must be called on UI thread.
     * 
     * Uses multiple strategies for selection detection:
     * 1. Try active editor's selection provider
     * 2. Fall back to workbench selection service
     * 3. If no usable selection, try extracting test case from the active editor
     */
    private TestCaseInfo getSelectedTestCaseInternal() {
        // Every failure is printed to stderr and turned into null, so callers never see an
        // exception.
        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }

            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                return null;
            }

            // getActiveWorkbenchWindow() gives null when no workbench window is active; the first
            // open window is used then, which need not be the one the user is looking at.
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null) {
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }

            ISelection selection = null;
            
            // Strategy 1: Try to get selection from active editor's selection provider
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IEditorPart editor = page.getActiveEditor();
                if (editor != null) {
                    ISelectionProvider editorSelectionProvider = 
                        editor.getSite().getSelectionProvider();
                    if (editorSelectionProvider != null) {
                        selection = editorSelectionProvider.getSelection();
                    }
                }
            }
            
            // Strategy 2: Fall back to workbench selection service
            if (selection == null || !implementsInterface(selection, ISINGLE_TESTCASE_ELEMENT_SELECTION_INTERFACE)) {
                // Reached when the editor gave nothing or a selection of another kind; the
                // window-wide selection replaces it, so such an editor selection is dropped.
                ISelectionService selectionService = window.getSelectionService();
                if (selectionService != null) {
                    selection = selectionService.getSelection();
                }
            }

            // Try to extract test case info from selection
            if (selection != null && implementsInterface(selection, ISINGLE_TESTCASE_ELEMENT_SELECTION_INTERFACE)) {
                // If this selection is also a transaction selection, extractTestCaseInfo yields
                // null and that null is returned at once; the editor fallback below is not tried.
                return extractTestCaseInfo(selection);
            }
            
            // Strategy 3: If no usable selection, try to get test case from the active editor
            if (page != null) {
                // Only reached when no selection of the single-test-case-element kind was found.
                IEditorPart editor = page.getActiveEditor();
                if (editor != null) {
                    TestCaseInfo info = getTestCaseFromEditor(editor);
                    if (info != null) {
                        return info;
                    }
                }
            }
            
            return null;

        } catch (Exception e) {
            System.err.println("ActiveSelectionProvider: Error getting test case selection: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Try to extract test case info from an editor.
     * This is a fallback when selection is not available.
     */
    private TestCaseInfo getTestCaseFromEditor(IEditorPart editor) {
        try {
            IEditorInput input = editor.getEditorInput();
            if (input == null) {
                return null;
            }
            
            // Matching is by substring, so any input class whose name contains
            // "TestcaseEditorInput" is tried.
            String className = input.getClass().getName();
            
            // Check if this is a Trainer test case editor input
            if (className.contains("TestcaseEditorInput")) {
                // Try to get repository and test case name via reflection
                Object repoName = invokeMethod(input, "getRepositoryName");
                Object tcName = invokeMethod(input, "getTestcaseName");
                
                // invokeMethod gives null for a missing or failing getter, so such inputs end in
                // null.
                if (repoName != null && tcName != null) {
                    // Try to get the actual test case object
                    String repoNameStr = repoName.toString();
                    String tcNameStr = tcName.toString();
                    
                    Repository repo = RepositoryManager.getInstance().getRepository(repoNameStr);
                    if (repo != null) {
                        HTTPTestCase tc = repo.getTestCase(tcNameStr);
                        if (tc != null) {
                            // Only names are known here, so this is always reported as a
                            // non-replay, test-case-level selection with no web page.
                            return new TestCaseInfo(tc, null, false, null, "testcase");
                        }
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            System.err.println("ActiveSelectionProvider: Error getting test case from editor: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Internal implementation for getting selected transaction info.
     * Must be called on UI thread.
     * 
     * Uses multiple strategies for selection detection:
     * 1. Check active editor's selection provider
     * 2. Fall back to workbench selection service
     */
    private TransactionInfo getSelectedTransactionInternal() {
        try {
            System.out.println("=== SELECTION DEBUG: getSelectedTransactionInternal() ===");
            
            if (!PlatformUI.isWorkbenchRunning()) {
                System.out.println("  Workbench not running");
                return null;
            }

            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench == null) {
                System.out.println("  Workbench is null");
                return null;
            }

            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            System.out.println("  Active window: " + window);
            if (window == null) {
                IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
                System.out.println("  Falling back to first of " + windows.length + " windows");
                if (windows.length > 0) {
                    window = windows[0];
                } else {
                    return null;
                }
            }

            ISelection selection = null;
            
            // Strategy 1: Try to get selection from active editor's selection provider
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IEditorPart editor = page.getActiveEditor();
                System.out.println("  Active editor: " + (editor != null ? editor.getClass().getName() : "null"));
                if (editor != null) {
                    ISelectionProvider editorSelectionProvider = 
                        editor.getSite().getSelectionProvider();
                    if (editorSelectionProvider != null) {
                        selection = editorSelectionProvider.getSelection();
                        System.out.println("  Editor selection: " + selection);
                        System.out.println("  Editor selection class: " + (selection != null ? selection.getClass().getName() : "null"));
                    }
                }
            }
            
            // Check if editor selection has the transaction interface
            if (selection != null && implementsTransactionSelection(selection)) {
                System.out.println("  Got transaction selection from editor");
                // An editor transaction selection is returned as is, even when extraction gives
                // null; the selection service is then not consulted.
                TransactionInfo info = extractTransactionInfo(selection);
                System.out.println("  Extracted info: " + (info != null ? "SUCCESS, url=" + info.url : "null"));
                return info;
            }
            
            // Strategy 2: Fall back to workbench selection service
            ISelectionService selectionService = window.getSelectionService();
            // Unlike the test case lookup, there is no editor-input fallback here; a missing
            // service ends with null.
            if (selectionService == null) {
                System.out.println("  Selection service is null");
                return null;
            }

            selection = selectionService.getSelection();
            System.out.println("  Fallback selection: " + selection);
            System.out.println("  Fallback selection class: " + (selection != null ? selection.getClass().getName() : "null"));
            if (selection == null) {
                return null;
            }

            // Check if it implements iTransactionSelection using reflection
            boolean implementsTxn = implementsTransactionSelection(selection);
            System.out.println("  Implements iTransactionSelection: " + implementsTxn);
            if (!implementsTxn) {
                // Debug: print what interfaces it does implement
                System.out.println("  Interfaces:");
                // Only interfaces declared directly on the runtime class are listed, not those
                // from superclasses or superinterfaces.
                for (Class<?> iface : selection.getClass().getInterfaces()) {
                    System.out.println("    - " + iface.getName());
                }
                return null;
            }

            // Use reflection to extract the transaction info
            TransactionInfo info = extractTransactionInfo(selection);
            System.out.println("  Extracted info: " + (info != null ? "SUCCESS, url=" + info.url : "null"));
            return info;

        } catch (Exception e) {
            // Catch any exceptions to prevent crashes
            System.err.println("ActiveSelectionProvider: Error getting selection: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Checks if the selection implements the iTransactionSelection interface
     * by walking the class hierarchy.
     */
    private boolean implementsTransactionSelection(Object selection) {
        return implementsInterface(selection, ITRANSACTION_SELECTION_INTERFACE);
    }
    
    /**
     * Checks if the selection implements the specified interface
     * by walking the class hierarchy.
     */
    private boolean implementsInterface(Object selection, String interfaceName) {
        // selection must be non-null; every caller checks this first.
        Class<?> clazz = selection.getClass();
        while (clazz != null) {
            // getInterfaces() returns only directly declared interfaces, so each superclass is
            // visited and each interface's superinterfaces are searched recursively. Comparing
            // names rather than Class objects also matches a same-named interface from another
            // class loader.
            for (Class<?> iface : clazz.getInterfaces()) {
                if (interfaceName.equals(iface.getName())) {
                    return true;
                }
                // Check if interface extends another interface
                if (checkInterfaceHierarchy(iface, interfaceName)) {
                    return true;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
    
    /**
     * Recursively checks interface inheritance.
     */
    private boolean checkInterfaceHierarchy(Class<?> iface, String name) {
        // Interface inheritance has no cycles, so the recursion ends; a shared superinterface may
        // be checked more than once.
        for (Class<?> superIface : iface.getInterfaces()) {
            if (name.equals(superIface.getName())) {
                return true;
            }
            if (checkInterfaceHierarchy(superIface, name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Extracts transaction information from the selection using reflection.
     */
    private TransactionInfo extractTransactionInfo(Object selection) {
        // A getter returning an unexpected type throws ClassCastException, which is caught below
        // and yields null.
        try {
            // Get the transaction
            HttpTransaction txn = (HttpTransaction) 
                invokeMethod(selection, "getTransaction");
            // Only the transaction is required; the other getters may give null and leave their
            // fields null.
            if (txn == null) {
                return null;
            }
            
            // Get the web page
            WebPage page = (WebPage) invokeMethod(selection, "getWebPage");
            
            // Get the root or replay test case
            HTTPTestCase tc = (HTTPTestCase) 
                invokeMethod(selection, "getRootOrReplayTestcase");
            
            // Check if this is a replay using the isReplay() method
            boolean isReplay = false;
            String replayName = null;
            // A selection without isReplay() counts as non-replay.
            Boolean replayFlag = (Boolean) invokeMethod(selection, "isReplay");
            if (replayFlag != null) {
                isReplay = replayFlag.booleanValue();
                if (isReplay) {
                    Object replay = invokeMethod(selection, "getReplay");
                    if (replay != null) {
                        Object name = invokeMethod(replay, "getName");
                        // "Replay" is used when the replay has no name; if getReplay() gives null,
                        // replayName stays null although isReplay is true.
                        replayName = name != null ? name.toString() : "Replay";
                    }
                }
            }
            
            // Get the request URL
            String url = null;
            // Without a request the url stays null and getSelectionDescription prints "(unknown
            // URL)".
            if (txn.getRequest() != null) {
                url = txn.getRequest().getFullURL(txn.isSecure());
            }

            // Find the page and transaction indices
            int pageIndex = -1;
            int txnIndex = -1;

            // The selection's page only gates the search; the transaction is looked up in the test
            // case's page at pageIndex.
            if (tc != null && page != null) {
                // Find page index within test case
                pageIndex = tc.findContainingPageIndex(txn);

                // Find transaction index within page
                if (pageIndex >= 0 && tc.getPage(pageIndex) != null) {
                    WebPage pg = tc.getPage(pageIndex);
                    for (int i = 0; i < pg.getCompositeSize(); i++) {
                        // Identity comparison: only the same object matches, an equal copy leaves
                        // -1. With transactions A, B, C and txn being B, txnIndex is 1.
                        if (pg.getTransaction(i) == txn) {
                            txnIndex = i;
                            break;
                        }
                    }
                }
            }

            return new TransactionInfo(txn, page, tc, url, pageIndex, txnIndex, isReplay, replayName);
            
        } catch (Exception e) {
            System.err.println("ActiveSelectionProvider: Error extracting transaction: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extracts test case or web page information from the selection using reflection.
     */
    private TestCaseInfo extractTestCaseInfo(Object selection) {
        try {
            // Get the root or replay test case
            HTTPTestCase tc = (HTTPTestCase) 
                invokeMethod(selection, "getRootOrReplayTestcase");
            // A test case is required; without it there is nothing to report at either level.
            if (tc == null) {
                return null;
            }
            
            // Check if this is a replay
            boolean isReplay = false;
            String replayName = null;
            Boolean replayFlag = (Boolean) invokeMethod(selection, "isReplay");
            if (replayFlag != null) {
                isReplay = replayFlag.booleanValue();
                if (isReplay) {
                    Object replay = invokeMethod(selection, "getReplay");
                    if (replay != null) {
                        Object name = invokeMethod(replay, "getName");
                        replayName = name != null ? name.toString() : "Replay";
                    }
                }
            }
            
            // Check if we also have a web page in the selection
            WebPage page = null;
            String level = "testcase";
            // level becomes "webpage" only when getWebPage() returns a WebPage; a missing method
            // or null keeps "testcase".
            Object pageObj = invokeMethod(selection, "getWebPage");
            if (pageObj instanceof WebPage) {
                page = (WebPage) pageObj;
                level = "webpage";
            }
            
            // Make sure this isn't actually a transaction selection
            if (implementsTransactionSelection(selection)) {
                // A transaction-level selection is never reported as a test case or page, even
                // though the getters above already ran.
                return null;
            }
            
            return new TestCaseInfo(tc, page, isReplay, replayName, level);
            
        } catch (Exception e) {
            System.err.println("ActiveSelectionProvider: Error extracting test case: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Invokes a no-arg method on an object using reflection.
     */
    private Object invokeMethod(Object obj, String methodName) {
        try {
            // getMethod finds public no-arg methods only, inherited ones included. A missing
            // method, a null obj and an exception thrown by the method all give null, so null
            // cannot be told apart from a real null result.
            Method method = obj.getClass().getMethod(methodName);
            return method.invoke(obj);
        } catch (Exception e) {
            // Method doesn't exist or isn't accessible
            return null;
        }
    }
    
    /**
     * Gets a description of the current selection.
     * Returns "No transaction selected" if no transaction is selected.
     */
    public String getSelectionDescription() {
        // Runs the full lookup, blocking on the UI thread when called from elsewhere.
        TransactionInfo info = getSelectedTransaction();
        if (info == null) {
            return "No transaction selected";
        }
        
        StringBuilder sb = new StringBuilder();
        
        // Show if this is from the edited test case or from a Replay
        if (info.isReplay) {
            sb.append("[REPLAY");
            if (info.replayName != null) {
                sb.append(": ").append(info.replayName);
            }
            sb.append("] ");
        } else {
            // Any selection without a true isReplay flag gets this label, including one where no
            // test case was found.
            sb.append("[ROOT TEST CASE] ");
        }
        
        sb.append("Selected transaction: ");
        if (info.url != null) {
            sb.append(info.url);
        } else {
            sb.append("(unknown URL)");
        }
        
        // Indices are printed 0-based: "(Page 2, Transaction 0)" is the first transaction of the
        // third page. The transaction index is shown only with a known page index.
        if (info.pageIndex >= 0) {
            sb.append(" (Page ").append(info.pageIndex);
            if (info.transactionIndex >= 0) {
                sb.append(", Transaction ").append(info.transactionIndex);
            }
            sb.append(")");
        }
        
        return sb.toString();
    }
}
