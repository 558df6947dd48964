package com.dalvinia.plugin.wpicore.portal;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the user to sign in to an ePortal account, for the features a free
 * account opens in place of a license (such as the AI Assistant). The account
 * signed in to is remembered in the settings ({@link SystemProperties#getPortalCredentials()}).
 */
public class AccountActionDialog extends TitleAreaDialog
{
	/**
	 * Opens the sign-in dialog; the user signs in or cancels.
	 */
	public static void openAccountLoginForLicenseDialog(Shell shell)
	{
		new AccountActionDialog(shell).open();
	}

	private AccountActionDialog(Shell shell)
	{
		super(shell);
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Sign In");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Sign in to your account");
		setMessage("Without a license, the AI Assistant needs a free portal account. Sign in with its e-mail address and password.");

		Composite fields = new Composite(area, SWT.NONE);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fields.setLayout(new GridLayout(2, false));

		new Label(fields, SWT.NONE).setText("E-mail:");
		_email = new Text(fields, SWT.BORDER);
		_email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		FixedIdentity account = SystemProperties.getInstance().getPortalCredentials();
		if (account != null)
			_email.setText(account.getUsername());

		new Label(fields, SWT.NONE).setText("Password:");
		_password = new Text(fields, SWT.BORDER | SWT.PASSWORD);
		_password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, "Sign In", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Signs in; the dialog stays open with the portal's answer if it refuses.
	 */
	@Override
	protected void okPressed()
	{
		String email = _email.getText().trim();
		try
		{
			PortalClientFactory.createConnection(email, _password.getText());
		}
		catch (IOException e)
		{
			Debug.log.out("AccountActionDialog.okPressed() - sign-in refused: " + e.getMessage());
			setErrorMessage("Sign-in failed: " + e.getMessage());
			return;
		}
		SystemProperties.getInstance().setPortalCredentials(new FixedIdentity(email, null, null, null));
		super.okPressed();
	}

	private Text _email;
	private Text _password;
}
