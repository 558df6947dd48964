/*
 * Shows an error-style message dialog with one OK button and a clickable link under the message.
 * Clicking the link opens its URL in the system browser through AWT Desktop. The link is built in
 * createCustomArea, which MessageDialog calls while laying out the dialog.
 */
package com.dalvinia.trainer.asm.assistant.ui;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for tier restriction messages with clickable URL.
 */
class TierRestrictionDialog extends MessageDialog {
	private final String url;
	
	public TierRestrictionDialog(Shell parentShell, String title, String message, String url) {
		// No title image. The ERROR kind sets the dialog's icon, and button index 0 ("OK") is the
		// default.
		super(parentShell, title, null, message, MessageDialog.ERROR, new String[] { "OK" }, 0);
		this.url = url;
	}
	
	@Override
	protected Control createCustomArea(Composite parent) {
		Composite custom_area = new Composite(parent, SWT.NONE);
		custom_area.setLayout(new GridLayout(2, false));
		
		Label spacer = new Label(custom_area, SWT.NONE);
		// The icon-sized label is hidden but still takes up its grid cell, spanning two rows. This
		// offsets the link by the icon's width.
		spacer.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 2));
		spacer.setImage(getImage());
		spacer.setVisible(false);
		
		Link link = new Link(custom_area, SWT.SINGLE);
		link.setText("<a>" + url + "</a>");
		link.setCursor(new Cursor(parent.getDisplay(), SWT.CURSOR_HAND));
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openURL(url);
			}
		});
		
		// Fills the second row's right-hand cell, next to the spanning spacer.
		new Label(custom_area, SWT.NONE); // spacer
		
		return custom_area;
	}
	
	private void openURL(String urlString) {
		try {
			// If Desktop or its BROWSE action is unsupported, a click does nothing.
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(new URI(urlString));
				}
			}
		} catch (Exception e) {
			// Silently fail if we can't open the browser
		}
	}
}
