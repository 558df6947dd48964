package com.webperformance.plugin.wpicore.navigator2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * The Navigator view: the open repositories, each with its test cases, load profiles and load
 * test results, kept current as repositories are opened or closed and items added to them.
 * Double-clicking an item opens it in its editor, a load test result in its dashboard
 * ({@link Navigator2#open}). Its selection is the {@link NavigatorSelection} of the results
 * selected, on which the context menu builds the AI assistant's report action.
 */
public class NavigatorView extends ViewPart implements ListObserver, RepositoryListener {

	public static final String ID = "com.webperformance.plugin.wpicore.navigator2.NavigatorView";

	/** The action of the AI assistant's plug-in on a selected result (the core bundle loads its dependents' classes). */
	private static final String REPORT_ACTION = "com.dalvinia.trainer.asm.assistant.ui.GenerateReportAction";

	private static final String TESTCASES = "Test Cases";
	private static final String PROFILES = "Load Profiles";
	private static final String RESULTS = "Load Test Results";

	@Override
	public void createPartControl(Composite parent) {
		_viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		_viewer.setContentProvider(new ContentProvider());
		_viewer.setInput(RepositoryManager.getInstance().getRepositoryList());
		_viewer.addDoubleClickListener(event -> open((ITreeSelection) event.getSelection()));
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillContextMenu);
		_viewer.getTree().setMenu(menu.createContextMenu(_viewer.getTree()));
		RepositoryManager.getInstance().getRepositoryList().addObserver(this);
		listenToRepositories();
	}

	/**
	 * @return the load test results selected
	 */
	public NavigatorSelection getSelection() {
		List<LoadtestResult> results = new ArrayList<LoadtestResult>();
		for (Object element : _viewer.getStructuredSelection().toList()) {
			if (element instanceof LoadtestResult) {
				results.add((LoadtestResult) element);
			}
		}
		return new NavigatorSelection(results);
	}

	/**
	 * Opens each item selected in its editor; a repository or folder opens or closes.
	 */
	private void open(ITreeSelection selection) {
		for (TreePath path : selection.getPaths()) {
			Repository repository = (Repository) path.getFirstSegment();
			Object element = path.getLastSegment();
			if (element instanceof HTTPTestCase) {
				EditorManager.getInstance().openTestcaseEditor(repository, (HTTPTestCase) element);
			} else if (element instanceof LoadProfile) {
				try {
					getSite().getPage().openEditor(new LoadtestConfigEditorInput(repository.getShortName(), ((LoadProfile) element).getName()), LoadtestConfigEditor.ID);
				} catch (PartInitException e) {
					Debug.log.out("NavigatorView.open() - unable to open " + element, e);
				}
			} else if (element instanceof LoadtestResult) {
				Navigator2.open(new NavigatorSelection(Collections.singletonList((LoadtestResult) element)), getSite().getPage());
			} else {
				_viewer.setExpandedState(path, !_viewer.getExpandedState(path));
			}
		}
	}

	private void fillContextMenu(IMenuManager menu) {
		NavigatorSelection selection = getSelection();
		if (selection.isEmpty()) {
			return;
		}
		try {
			menu.add((IAction) Class.forName(REPORT_ACTION).getConstructor(NavigatorSelection.class).newInstance(selection));
		} catch (ReflectiveOperationException e) {
			Debug.log.out("NavigatorView.fillContextMenu() - the report action is not available", e);
		}
	}

	/**
	 * Listens to each open repository for the items added to it or removed.
	 */
	private void listenToRepositories() {
		for (Repository repository : RepositoryManager.getInstance().getRepositoryList()) {
			repository.removeRepositoryListener(this);
			repository.addRepositoryListener(this);
		}
	}

	/**
	 * Shows the repositories as they are now, on the UI thread.
	 */
	private void refresh() {
		Control tree = _viewer.getControl();
		if (tree.isDisposed()) {
			return;
		}
		tree.getDisplay().asyncExec(() -> {
			if (!tree.isDisposed()) {
				listenToRepositories();
				_viewer.refresh();
			}
		});
	}

	@Override
	public void itemAdded(Repository repo, Object item) {
		refresh();
	}

	@Override
	public void itemRemoved(Repository repo, Object item) {
		refresh();
	}

	@Override
	public void elementsAdded(List list, int start_index, int num_added) {
		refresh();
	}

	@Override
	public void elementRemoved(List list, Object element, int index) {
		((Repository) element).removeRepositoryListener(this);
		refresh();
	}

	@Override
	public void elementsRemoved(List list, Collection collection) {
		refresh();
	}

	@Override
	public void elementsRemoved(List list) {
		refresh();
	}

	@Override
	public void elementsRetained(List list, Collection collection) {
		refresh();
	}

	@Override
	public void elementReplaced(List list, int index) {
		refresh();
	}

	@Override
	public void error(List list, String message, int type) {
	}

	@Override
	public void setFocus() {
		_viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
		for (Repository repository : RepositoryManager.getInstance().getRepositoryList()) {
			repository.removeRepositoryListener(this);
		}
		super.dispose();
	}

	/**
	 * The folder of a repository's items of one kind.
	 */
	private record Folder(Repository repository, String name) {

		List<?> getItems() {
			return name.equals(TESTCASES) ? repository.getTestcaseList() : name.equals(PROFILES) ? repository.getProfileList() : repository.getTestResultList();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The repositories of the repository manager's list, their folders and the folders' items.
	 */
	private static class ContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object list) {
			return ((List<?>) list).toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			if (parent instanceof Repository) {
				Repository repository = (Repository) parent;
				return new Folder[] { new Folder(repository, TESTCASES), new Folder(repository, PROFILES), new Folder(repository, RESULTS) };
			}
			return parent instanceof Folder ? ((Folder) parent).getItems().toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof Folder ? ((Folder) element).repository() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}

	private TreeViewer _viewer;
}
