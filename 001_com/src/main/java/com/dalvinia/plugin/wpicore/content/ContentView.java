package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * The Content view: the request and the response of the transaction selected, side by side;
 * the content mode (request, response or both) says which are shown.
 */
public class ContentView extends ViewPart implements ISelectionListener {

	@Override
	public void createPartControl(Composite parent) {
		_sash = new SashForm(parent, SWT.HORIZONTAL);
		_request_panel = new ContentViewPanel(_sash, false);
		_response_panel = new ContentViewPanel(_sash, true);
		getSite().getPage().addPostSelectionListener(this);
		selectionChanged(null, getSite().getPage().getSelection());
	}

	/**
	 * @param mode request, response or both
	 */
	public void setContentMode(String mode) {
		if ("request".equals(mode)) {
			_sash.setMaximizedControl(_request_panel);
		} else if ("response".equals(mode)) {
			_sash.setMaximizedControl(_response_panel);
		} else {
			_sash.setMaximizedControl(null);
		}
	}

	public ContentViewPanel getRequestPanel() {
		return _request_panel;
	}

	public ContentViewPanel getResponsePanel() {
		return _response_panel;
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof iTransactionSelection && !_sash.isDisposed()) {
			_request_panel.showContentOnActiveViewer(selection);
			_response_panel.showContentOnActiveViewer(selection);
		}
	}

	@Override
	public void setFocus() {
		_sash.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePostSelectionListener(this);
		super.dispose();
	}

	private SashForm _sash;
	private ContentViewPanel _request_panel;
	private ContentViewPanel _response_panel;
}
