package com.dalvinia.plugin.wpicore.prefs;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A node of the preference tree that only holds the pages below it (Web Performance, Accounts).
 */
public class CategoryPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public CategoryPreferencePage() {
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText("Expand the tree to edit the preferences of this group.");
		return label;
	}
}
