package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Transaction selection view backed by the WPI Eclipse workbench. Selects the
 * transaction in the testcase editor, brings up the Fields view and optionally
 * the Content view, and can highlight a value inside the content viewer.
 * wpi.core classes are accessed through reflection using the active editor's
 * class loader.
 */
public class WorkbenchTransactionSelectionView implements TransactionSelectionView {

	private static final String FIELDS_VIEW_ID = "com.dalvinia.plugin.wpicore.view.fields.FieldsView";
	private static final String CONTENT_VIEW_ID = "com.dalvinia.plugin.wpicore.content.ContentView";
	private static final String CONTENT_VIEW_CLASS = "com.dalvinia.plugin.wpicore.content.ContentView";
	private static final String CONTENT_VIEW_PANEL_CLASS = "com.dalvinia.plugin.wpicore.content.ContentViewPanel";
	private static final String TEXT_CONTENT_VIEWER_CLASS = "com.dalvinia.plugin.wpicore.content.TextContentViewer";
	private static final String EDITOR_MANAGER_CLASS = "com.dalvinia.plugin.wpicore.editors.EditorManager";
	private static final String TRANSACTION_SELECTION_CLASS = "com.dalvinia.plugin.wpicore.selections.TransactionSelection";

	@Override
	public boolean isInteractive() {
		return true;
	}

	/**
	 * Selects the transaction in the editor, activates the Fields view and, if
	 * {@code showContentView} is set, activates the Content view for
	 * {@code contentMode} and highlights {@code highlightValue} in it.
	 *
	 * @return a message when the content panel could not be accessed, otherwise
	 *         null; highlighting itself is performed asynchronously on the UI thread.
	 */
	@Override
	public String show(final HttpTransaction transaction, final HTTPTestCase testCase, final WebPage page,
			final boolean showContentView, final String highlightValue, final String contentMode)
			throws Exception {

		// Single-element arrays let the anonymous runnable hand results back, since it can only
		// capture effectively final locals.
		final String[] result = new String[1];
		final Exception[] exception = new Exception[1];
		final boolean[] completed = new boolean[1];
		final Object[] selection = new Object[1]; // Store the selection for later use

		// Run the UI work on the display thread
		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks this thread until run() returns on the UI thread. All workbench calls
		// below must run there.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// Step 1: Create selection and call showInTestcaseEditor
					// This opens the testcase editor and selects the transaction
					selection[0] = selectTransactionInEditor(transaction, testCase, page);

					// Step 2: Show the Fields View
					activateFieldsView();

					// Step 3: Show Content View and highlight the value if requested
					if (showContentView) {
						Debug.log.out("\uD83D\uDD0D ACTIVATING CONTENT VIEW with highlighting...");
						result[0] = activateContentViewAndHighlight(contentMode, highlightValue, selection[0]);
						Debug.log.out("\uD83D\uDD0D Content View activation result: " + result[0]);
					} else {
						Debug.log.out("\u26A0\uFE0F showContentView=FALSE - skipping Content View activation");
					}
				} catch (Exception e) {
					exception[0] = e;
					System.err.println("SelectTransactionTool: Error selecting transaction: " + e.getMessage());
					e.printStackTrace();
				}
				// Set outside the try so a caught failure still counts as completed and is
				// reported below rather than as a timeout.
				completed[0] = true;
			}
		});

		// Wait for completion with timeout (max 5 seconds)
		int maxWaitMs = 5000;
		// Polls in 100 ms steps, so at most 50 sleeps before giving up at 5000 ms.
		int waitedMs = 0;
		while (!completed[0] && waitedMs < maxWaitMs) {
			Thread.sleep(100);
			waitedMs += 100;
		}

		// A recorded failure is checked before the timeout, so its cause takes precedence over the
		// timeout message.
		if (exception[0] != null) {
			throw new Exception("Failed to select transaction: " + exception[0].getMessage(), exception[0]);
		}

		if (!completed[0]) {
			throw new Exception("Timeout waiting for UI operation to complete.");
		}

		// Null when the Content view was not requested or the panel was reached. Highlight results
		// are only logged, never returned.
		return result[0];
	}

	private Object selectTransactionInEditor(HttpTransaction transaction, HTTPTestCase testCase, WebPage page) throws Exception {
		
		// Get the active workbench window and page
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			throw new Exception("No active workbench window");
		}
		
		// Unlike the Fields and Content view helpers, this path throws when window, page or editor
		// is missing, so the whole call fails.
		IWorkbenchPage workbenchPage = window.getActivePage();
		if (workbenchPage == null) {
			throw new Exception("No active workbench page");
		}
		
		// Get the active editor
		IEditorPart editor = workbenchPage.getActiveEditor();
		if (editor == null) {
			throw new Exception("No active editor");
		}
		
		// wpi.core classes are loaded through the editor's class loader
		// using reflection to avoid compile-time dependencies
		final ClassLoader wpiCoreClassLoader = editor.getClass().getClassLoader();
                
		// Get EditorManager class and instance
		final Class<?> editorManagerClass = wpiCoreClassLoader.loadClass(EDITOR_MANAGER_CLASS);
		Method getInstanceMethod = editorManagerClass.getMethod("getInstance");
		Object editorManager = getInstanceMethod.invoke(null);
		
		// Get the editor's repository name to look up the repository
		IEditorInput editorInput = editor.getEditorInput();
		// Only works for editor inputs whose runtime class has a public no-arg getRepositoryName,
		// otherwise NoSuchMethodException is thrown.
		String repositoryName = (String) editorInput.getClass().getMethod("getRepositoryName").invoke(editorInput);
		
		// Get the repository from RepositoryManager
		Class<?> repositoryManagerClass = wpiCoreClassLoader.loadClass("com.dalvinia.repository.RepositoryManager");
		Method repManagerGetInstance = repositoryManagerClass.getMethod("getInstance");
		Object repositoryManager = repManagerGetInstance.invoke(null);
		
		Method getRepositoryMethod = repositoryManagerClass.getMethod("getRepository", String.class);
		Object repository = getRepositoryMethod.invoke(repositoryManager, repositoryName);
		
		// Get TransactionSelection class
		Class<?> transactionSelectionClass = wpiCoreClassLoader.loadClass(TRANSACTION_SELECTION_CLASS);
		
		// Get Repository class
		Class<?> repositoryClass = wpiCoreClassLoader.loadClass("com.dalvinia.repository.Repository");
		
		// Call static findTransaction method in TransactionSelection
		// Signature: findTransaction(HttpTransaction transaction, HTTPTestCase testCase, Repository repository, String name)
		final Method findTransactionMethod = transactionSelectionClass.getMethod("findTransaction", 
			HttpTransaction.class, HTTPTestCase.class, repositoryClass, String.class);
		
		// Static call, hence the null target. A null result means no matching transaction was
		// found in the repository, and it is treated as an error.
		final Object selection = findTransactionMethod.invoke(null, transaction, testCase, repository, "AsmAssistant");
		
		if(null == selection){
			throw new Exception("Failed to create TransactionSelection");
		}
		
		// Look up showInTestcaseEditor by name, since its parameter type is not known at compile time
		Method showInTestcaseEditorMethod = null;
		// Matched by name and arity only. If several public one-parameter overloads exist, which
		// one is found first is not fixed by getMethods.
		for (Method m : editorManagerClass.getMethods()) {
			if (m.getName().equals("showInTestcaseEditor") && m.getParameterCount() == 1) {
				showInTestcaseEditorMethod = m;
				break;
			}
		}
		
		if (showInTestcaseEditorMethod != null) {
			// Exceptions thrown inside the target method arrive wrapped in
			// InvocationTargetException.
			showInTestcaseEditorMethod.invoke(editorManager, selection);
			System.out.println("SelectTransactionTool: Called showInTestcaseEditor successfully");
		} else {
			// Method not found - set selection directly on editor
			setSelectionDirectly(selection);
		}
		
		return selection;
	}
	
	/**
	 * Set the selection directly on the active editor.
	 * Used as a fallback when EditorManager has no showInTestcaseEditor method.
	 * 
	 * @param selection The TransactionSelection object to set
	 */
	private void setSelectionDirectly(Object selection) throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			throw new Exception("No active workbench window");
		}
		
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			throw new Exception("No active workbench page");
		}
		
		IEditorPart editor = page.getActiveEditor();
		if (editor == null) {
			throw new Exception("No active editor");
		}
		
		// Get the editor's selection provider and set the selection
		ISelectionProvider selectionProvider = editor.getSite().getSelectionProvider();
		if (selectionProvider == null) {
			throw new Exception("Editor has no selection provider");
		}
		
		// Throws ClassCastException if the selection object does not implement ISelection.
		selectionProvider.setSelection((ISelection) selection);
		System.out.println("SelectTransactionTool: Set selection directly on editor");
	}
	
	/**
	 * Activate the Fields View
	 */
	private void activateFieldsView() throws Exception {
		// Missing window or page is only logged here, not thrown, so the caller carries on to the
		// Content view.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			System.err.println("SelectTransactionTool: No active workbench window for Fields View");
			return;
		}

		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			System.err.println("SelectTransactionTool: No active workbench page for Fields View");
			return;
		}

		// VIEW_ACTIVATE opens the view if needed and gives it focus. The id must match the view's
		// registered id, otherwise showView throws.
		IViewPart fieldsView = page.showView(FIELDS_VIEW_ID, null, IWorkbenchPage.VIEW_ACTIVATE);
		if (fieldsView != null) {
			System.out.println("SelectTransactionTool: Fields View activated successfully");
		} else {
			System.err.println("SelectTransactionTool: Fields View not found");
		}
	}

	/**
	 * Activate ContentView, set content mode, and optionally highlight text.
	 *
	 * This method:
	 * 1. Shows the ContentView to get its instance
	 * 2. Uses reflection to call setContentMode(contentMode) on that instance
	 * 3. If highlightValue is given, gets the request or response panel and, on the UI thread,
	 *    shows the text tab, refreshes the content and selects the value in the source viewer
	 *
	 * @return Result message if the content panel could not be accessed, otherwise null
	 */
	private String activateContentViewAndHighlight(String contentMode, final String highlightValue, final Object selection) throws Exception {
		// Returning null here makes an unavailable Content view look the same to the caller as a
		// successful one.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			System.err.println("SelectTransactionTool: No active workbench window for Content View");
			return null;
		}

		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			System.err.println("SelectTransactionTool: No active workbench page for Content View");
			return null;
		}

		// Get the ContentView instance by showing the view
		IViewPart contentViewPart = page.showView(CONTENT_VIEW_ID, null, IWorkbenchPage.VIEW_ACTIVATE);

		if (contentViewPart == null) {
			System.err.println("SelectTransactionTool: Content View not found");
			return null;
		}

		Debug.log.out("\u2705 SelectTransactionTool: Content View activated successfully");

		// Get the ContentView class to call methods on the view instance
		Class<?> contentViewClass = contentViewPart.getClass();
                
		// Set content mode (request, response, or other) on the ContentView
		try {
			// A missing setContentMode is tolerated. Failures inside the method still propagate
			// out of invoke.
			Method setContentModeMethod = contentViewClass.getMethod("setContentMode", String.class);
			setContentModeMethod.invoke(contentViewPart, contentMode);
			Debug.log.out("\u2705 SelectTransactionTool: Set content mode to: " + contentMode);
		} catch (NoSuchMethodException e) {
			System.err.println("SelectTransactionTool: setContentMode method not found - " + e.getMessage());
		}

		// With nothing to highlight, only the view activation and content mode apply. No UI work
		// is queued.
		if (highlightValue == null || highlightValue.isEmpty()) {
			return null;
		}

		// Pick the panel for the content mode; "both" uses the response panel
		Object panel = null;
		try {
			// "response" and "both" use the response panel. Any other value, including null, uses
			// the request panel.
			String panelMethodName = "response".equals(contentMode) ? "getResponsePanel" : "getRequestPanel";
			if ("both".equals(contentMode)) {
				panelMethodName = "getResponsePanel";
			}
			Method getPanelMethod = contentViewClass.getMethod(panelMethodName);
			panel = getPanelMethod.invoke(contentViewPart);
		} catch (NoSuchMethodException e) {
			System.err.println("SelectTransactionTool: Panel getter not found - " + e.getMessage());
			return "Could not access content panel";
		}

		if (panel == null) {
			return "Content panel not available";
		}
		
		// Copies for the anonymous runnable, which needs final references.
		final Object finalPanel = panel;
		final Object finalSelection = selection;
		
		// Show text tab, display content and highlight asynchronously on the UI thread
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// First, switch to text tab
					Method showTextTabMethod = finalPanel.getClass().getMethod("showTextTab");
					// The text tab must be shown first so that the active viewer used below is the
					// text viewer.
					showTextTabMethod.invoke(finalPanel);
					Debug.log.out("\u2705 SelectTransactionTool: Switched to text tab (asyncExec)");
					
					// Then refresh the TextContentViewer with the selection to display content
					if (finalSelection != null) {
						// Find showContentOnActiveViewer method
						Method showContentOnActiveViewerMethod = null;
						for (Method m : finalPanel.getClass().getMethods()) {
							if ("showContentOnActiveViewer".equals(m.getName()) && m.getParameterCount() == 1) {
								showContentOnActiveViewerMethod = m;
								break;
							}
						}
						
						if (showContentOnActiveViewerMethod != null) {
							// Fills the viewer with the selected transaction's content. Without it
							// the document searched below could still hold earlier content.
							showContentOnActiveViewerMethod.invoke(finalPanel, finalSelection);
							Debug.log.out("\u2705 SelectTransactionTool: Refreshed content on TextContentViewer");
						}
					}
					
					// Now handle text highlighting
					if(null == highlightValue || highlightValue.isEmpty()) return;
					
					Debug.log.out("\uD83D\uDD0D Starting text highlighting for: '" + highlightValue + "'");

					// Get the TextContentViewer from getActiveViewer
					Method getActiveViewerMethod = finalPanel.getClass().getMethod("getActiveViewer");
					Object activeViewer = getActiveViewerMethod.invoke(finalPanel);

					if (activeViewer == null) {
						Debug.log.out("\u274C Highlighting failed: viewer is null");
						return;
					}

					// Get the SourceViewer from the TextContentViewer using reflection
					Method getSourceViewerMethod = activeViewer.getClass().getMethod("getSourceViewer");
					Object sourceViewer = getSourceViewerMethod.invoke(activeViewer);

					if(null == sourceViewer){
						Debug.log.out("\u274C Highlighting failed: sourceViewer is null");
						return;
					}

					// Get the document to find the text
					Method getDocumentMethod = sourceViewer.getClass().getMethod("getDocument");
					Object document = getDocumentMethod.invoke(sourceViewer);

					if(null == document){
						Debug.log.out("\u274C Highlighting failed: document is null");
						return;
					}
					
					// Get the text content to find the value
					Method getTextMethod = document.getClass().getMethod("get");
					String content = (String) getTextMethod.invoke(document);
					// An empty or null document leaves nothing to select.
					if (content == null || content.isEmpty()) {
						Debug.log.out("\u274C Highlighting failed: text is empty");
						return;
					}
					Debug.log.out("\uD83D\uDCC4 Document has " + content.length() + " characters");
					
					// Search for the highlightValue in the text
					int offset = content.indexOf(highlightValue);
					if (offset < 0) {
						// Try case-insensitive search
						offset = content.toLowerCase().indexOf(highlightValue.toLowerCase());
					}
					
					if (offset >= 0) {
						// Select the text
						int length = highlightValue.length();
						Debug.log.out("\u2705 Found value at offset " + offset + ", length " + length);
						Method setSelectedRangeMethod = sourceViewer.getClass().getMethod("setSelectedRange", int.class, int.class);
						setSelectedRangeMethod.invoke(sourceViewer, offset, length);
						// revealRange scrolls the selected range into view. setSelectedRange alone
						// does not guarantee it is visible.
						Method revealRangeMethod = sourceViewer.getClass().getMethod("revealRange", int.class, int.class);
						revealRangeMethod.invoke(sourceViewer, offset, length);
						Debug.log.out("\u2705 Successfully highlighted text!");
					} else {
						Debug.log.out("\u274C Value '" + highlightValue + "' not found in content");
					}
				}catch (Exception e) {
					// Errors are only logged, because show() has already returned by the time this
					// runs.
					Debug.log.out("\u274C Error in asyncExec - " + e.getMessage());
					e.printStackTrace();
				}
			}
		});

		// Highlighting completes asynchronously
		return null;
	}

}
