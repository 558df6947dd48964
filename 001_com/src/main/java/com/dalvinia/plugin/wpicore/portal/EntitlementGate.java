package com.dalvinia.plugin.wpicore.portal;

import com.dalvinia.privilege.AccountTierService;

import org.eclipse.swt.widgets.Shell;

/**
 * Makes sure the user's entitlements are known before a gated feature is
 * checked: without a license, they are those of the ePortal account, so an
 * unsigned user is asked to sign in.
 */
public class EntitlementGate
{
	public static void ensureEntitlementConfirmed(Shell shell)
	{
		if (!AccountTierService.canUseAiAssistant())
			AccountActionDialog.openAccountLoginForLicenseDialog(shell);
	}
}
