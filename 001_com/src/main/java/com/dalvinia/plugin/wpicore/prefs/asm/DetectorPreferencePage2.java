package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences → Web Performance → Detection Rules: the detection rules (the .properties files
 * of the detection rules folder), by their detector.name. A rule whose name is in the system
 * property {@value #PENDING_RULE_PROPERTY} when the page opens is selected (the AI Assistant
 * puts it there to show the user a rule).
 */
public class DetectorPreferencePage2 extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String PENDING_RULE_PROPERTY = "asm.assistant.pending.rule.selection";

	public DetectorPreferencePage2() {
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		new Label(composite, SWT.NONE).setText("Detection rules:");
		org.eclipse.swt.widgets.List rules = new org.eclipse.swt.widgets.List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		rules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		java.util.List<String> names = readRuleNames();
		rules.setItems(names.toArray(new String[0]));

		String pending = System.getProperty(PENDING_RULE_PROPERTY);
		if (pending != null) {
			System.clearProperty(PENDING_RULE_PROPERTY);
			int index = names.indexOf(pending);
			if (index >= 0) {
				rules.select(index);
				rules.showSelection();
			}
		}
		return composite;
	}

	private java.util.List<String> readRuleNames() {
		java.util.List<String> names = new ArrayList<String>();
		PreferenceFolder folder = PreferenceFolder.forUserFolderAndBundledName(new File(SystemProperties.getDetectionRulesLocation()), "dfc");
		for (PreferenceFile file : folder.listFiles(".properties")) {
			String file_name = file.getDestination().getName();
			if (file_name.contains("README")) {
				continue;
			}
			Properties props = new Properties();
			try (InputStream in = file.openSource()) {
				if (in == null) {
					continue;
				}
				props.load(in);
			} catch (Exception e) {
				Debug.log.out("DetectorPreferencePage2.readRuleNames() - unable to read " + file_name, e);
				continue;
			}
			names.add(props.getProperty("detector.name", file_name.replace(".properties", "")));
		}
		java.util.Collections.sort(names);
		return names;
	}
}
