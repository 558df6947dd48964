package com.dalvinia.plugin.wpicore.editors.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The test case editor: the tree of the pages and transactions of a test case
 * ({@link UrlViewer}). A transaction selected in it is a {@link TransactionSelection}.
 */
public class TestcaseEditor extends EditorPart {

	public static final String ID = "com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor";

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof TestcaseEditorInput)) {
			throw new PartInitException("Not a test case: " + input);
		}
		TestcaseEditorInput tc_input = (TestcaseEditorInput) input;
		_repository = RepositoryManager.getInstance().getRepository(tc_input.getRepositoryName());
		_testcase = _repository != null ? _repository.getTestCase(tc_input.getTestcaseName()) : null;
		if (_testcase == null) {
			throw new PartInitException("No test case " + tc_input.getToolTipText());
		}
		setSite(site);
		setInput(input);
		setPartName(_testcase.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		_viewer = new UrlViewer(parent);
		_viewer.setInput(_testcase);
		_viewer.expandAll();
		_viewer.addSelectionChangedListener(_selection_provider);
		getSite().setSelectionProvider(_selection_provider);
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == UrlViewer.class) {
			return (T) _viewer;
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void setFocus() {
		_viewer.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			RepositoryManager.getInstance().saveWptRepository(_repository);
		} catch (Exception e) {
			Debug.log.out("TestcaseEditor.doSave() - unable to save " + _repository, e);
			if (monitor != null) {
				monitor.setCanceled(true);
			}
		}
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * The recorder, the assistant's tools and load tests change the repository in place without
	 * telling the editor: it can always be saved (File → Save), and closing it does not ask.
	 */
	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * The editor's selection: a {@link TransactionSelection} when a transaction is selected in the tree.
	 */
	private class TestcaseSelectionProvider implements ISelectionProvider, ISelectionChangedListener {

		@Override
		public ISelection getSelection() {
			return toTestcaseSelection(_viewer.getSelection());
		}

		@Override
		public void setSelection(ISelection selection) {
			if (selection instanceof TransactionSelection) {
				HttpTransaction txn = ((TransactionSelection) selection).getTransaction();
				_viewer.expandToLevel(((TransactionSelection) selection).getWebPage(), 1);
				_viewer.setSelection(new StructuredSelection(txn), true);
			} else {
				_viewer.setSelection(selection, true);
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			SelectionChangedEvent converted = new SelectionChangedEvent(this, toTestcaseSelection(event.getSelection()));
			for (ISelectionChangedListener listener : _listeners) {
				listener.selectionChanged(converted);
			}
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			_listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			_listeners.remove(listener);
		}

		private ISelection toTestcaseSelection(ISelection selection) {
			Object element = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
			if (element instanceof HttpTransaction) {
				TransactionSelection txn_selection = TransactionSelection.findTransaction((HttpTransaction) element, _testcase, _repository, getPartName());
				if (txn_selection != null) {
					return txn_selection;
				}
			}
			return selection;
		}

		private final ListenerList<ISelectionChangedListener> _listeners = new ListenerList<ISelectionChangedListener>();
	}

	private Repository _repository;
	private HTTPTestCase _testcase;
	private UrlViewer _viewer;
	private final TestcaseSelectionProvider _selection_provider = new TestcaseSelectionProvider();
}
