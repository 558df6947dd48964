package com.dalvinia.plugin.wpicore.portal;

import com.aldelix.trainer.model.SystemProperties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that a feature needs the Pro tier (a valid license), and
 * where to get one.
 */
public class FeatureGateDialog
{
	public static void open(Shell shell, FeatureGate feature)
	{
		MessageDialog.openInformation(shell, feature.getName(),
			"The " + feature.getName() + " " + feature.getDescription() + ". It needs a Pro license; "
			+ "this installation runs on the free tier.\n\nLicenses are available at "
			+ SystemProperties.getInstance().getWebsiteURL());
	}
}
