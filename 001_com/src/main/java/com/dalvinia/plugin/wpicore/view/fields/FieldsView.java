package com.dalvinia.plugin.wpicore.view.fields;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * The Fields view: the fields of the request of the transaction selected (its request line
 * and headers, name and value).
 */
public class FieldsView extends ViewPart implements ISelectionListener {

	@Override
	public void createPartControl(Composite parent) {
		_table = new Table(parent, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		_table.setHeaderVisible(true);
		new TableColumn(_table, SWT.LEFT).setText("Field");
		new TableColumn(_table, SWT.LEFT).setText("Value");
		getSite().getPage().addPostSelectionListener(this);
		selectionChanged(null, getSite().getPage().getSelection());
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof iTransactionSelection) || _table.isDisposed()) {
			return;
		}
		HttpTransaction txn = ((iTransactionSelection) selection).getTransaction();
		_table.removeAll();
		HttpRequest request = txn.getRequest();
		if (request == null) {
			return;
		}
		addRow("URL", request.getFullURL(txn.isSecure()));
		HeaderSet headers = request.getHeaders();
		for (int i = 0; headers != null && i < headers.getNumberHeaders(); i++) {
			addRow(headers.getHeaderName(i), headers.getHeaderValue(i));
		}
		for (TableColumn column : _table.getColumns()) {
			column.pack();
		}
	}

	private void addRow(String name, String value) {
		TableItem item = new TableItem(_table, SWT.NONE);
		item.setText(new String[] { name, value });
	}

	@Override
	public void setFocus() {
		_table.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePostSelectionListener(this);
		super.dispose();
	}

	private Table _table;
}
