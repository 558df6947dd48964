package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The tree of a test case: its pages (by title) and their transactions (by URL). It is
 * refreshed through the {@link RefreshManager} while it is open.
 */
public class UrlViewer extends TreeViewer {

	public UrlViewer(Composite parent) {
		super(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		setContentProvider(new TestcaseContentProvider());
		setLabelProvider(new TestcaseLabelProvider());
		RefreshManager.getInstance().addViewer(this);
		getControl().addDisposeListener(e -> RefreshManager.getInstance().removeViewer(UrlViewer.this));
	}

	private class TestcaseContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			return ((HTTPTestCase) input).getWebPages().toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			if (parent instanceof WebPage) {
				return ((WebPage) parent).getTransactions().toArray();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			HTTPTestCase testcase = (HTTPTestCase) getInput();
			if (element instanceof HttpTransaction && testcase != null) {
				int index = testcase.findContainingPageIndex((HttpTransaction) element);
				return index >= 0 ? testcase.getPage(index) : null;
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof WebPage && ((WebPage) element).getCompositeSize() > 0;
		}
	}

	private class TestcaseLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			HTTPTestCase testcase = (HTTPTestCase) getInput();
			if (element instanceof WebPage && testcase != null) {
				return testcase.getTitle((WebPage) element);
			}
			if (element instanceof HttpTransaction) {
				HttpTransaction txn = (HttpTransaction) element;
				return txn.getRequest() != null ? txn.getRequest().getFullURL(txn.isSecure()) : String.valueOf(txn);
			}
			return String.valueOf(element);
		}
	}
}
