package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * One side of the Content view: the request or the response of the selected transaction,
 * in its text tab.
 */
public class ContentViewPanel extends Composite {

	public ContentViewPanel(Composite parent, boolean response) {
		super(parent, SWT.NONE);
		_response = response;
		setLayout(new FillLayout());
		_tabs = new CTabFolder(this, SWT.BOTTOM);
		_text_tab = new CTabItem(_tabs, SWT.NONE);
		_text_tab.setText("Text");
		_text_viewer = new TextContentViewer(_tabs);
		_text_tab.setControl(_text_viewer.getSourceViewer().getControl());
		_tabs.setSelection(_text_tab);
	}

	public void showTextTab() {
		_tabs.setSelection(_text_tab);
	}

	/**
	 * Shows the request (or response) of the transaction of a selection in the active viewer.
	 */
	public void showContentOnActiveViewer(Object selection) {
		if (!(selection instanceof iTransactionSelection)) {
			return;
		}
		HttpTransaction txn = ((iTransactionSelection) selection).getTransaction();
		BaseMessage message = _response ? txn.getResponse() : txn.getRequest();
		if (message == null) {
			getActiveViewer().setText("");
			return;
		}
		Object start_line = _response ? txn.getResponse().getStatusLine() : txn.getRequest().getStartLine();
		getActiveViewer().setText(start_line + "\r\n" + message.getHeaders() + message.getTextContent());
	}

	public TextContentViewer getActiveViewer() {
		return _text_viewer;
	}

	private final boolean _response;
	private final CTabFolder _tabs;
	private final CTabItem _text_tab;
	private final TextContentViewer _text_viewer;
}
