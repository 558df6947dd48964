package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The load-test configuration editor: the test cases of a load profile with their weights,
 * its sample period, duration and the most users its test plan reaches.
 */
public class LoadtestConfigEditor extends EditorPart {

	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor";

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof LoadtestConfigEditorInput)) {
			throw new PartInitException("Not a load profile: " + input);
		}
		LoadtestConfigEditorInput lt_input = (LoadtestConfigEditorInput) input;
		Repository repository = RepositoryManager.getInstance().getRepository(lt_input.getRepositoryName());
		_profile = repository != null ? repository.getLoadtest(lt_input.getProfileName()) : null;
		if (_profile == null) {
			throw new PartInitException("No load profile " + lt_input.getToolTipText());
		}
		setSite(site);
		setInput(input);
		setPartName(_profile.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		_table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		_table.setHeaderVisible(true);
		_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TableColumn(_table, SWT.LEFT).setText("Test case");
		new TableColumn(_table, SWT.RIGHT).setText("Weight");
		_summary = new Label(parent, SWT.NONE);
		_summary.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		refresh();
	}

	/**
	 * Shows the profile as it is now.
	 */
	public void refresh() {
		_table.removeAll();
		for (LoadProfileEntry entry : _profile.getEntries()) {
			new TableItem(_table, SWT.NONE).setText(new String[] { entry.getName(), Integer.toString(entry.getWeight()) });
		}
		for (TableColumn column : _table.getColumns()) {
			column.pack();
		}
		_summary.setText("Sample period: " + _profile.getSamplePeriod() / 1000 + " s   Duration: " + _profile.getTotalDuration() / 1000
				+ " s   Users: up to " + _profile.getEstimatedMaxUsers());
	}

	@Override
	public void setFocus() {
		refresh();
		_table.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	private LoadProfile _profile;
	private Table _table;
	private Label _summary;
}
