package com.dalvinia.trainer.asm.assistant.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog shown when a Free User exceeds their monthly AI interaction quota.
 * Displays the limit and provides information about upgrading to a paid tier.
 */
public class QuotaExceededDialog extends TitleAreaDialog {

	private static final String PURCHASE_URL = "https://www.loadtool-vendor.example/load-testing/pricing/";

	private final int monthlyLimit;

	/**
	 * Create the quota exceeded dialog.
	 * @param parentShell the parent shell
	 * @param monthlyLimit the monthly interaction limit that was exceeded
	 */
	public QuotaExceededDialog(Shell parentShell, int monthlyLimit) {
		super(parentShell);
		this.monthlyLimit = monthlyLimit;
		setHelpAvailable(false);
	}

	/**
	 * Open the quota exceeded dialog.
	 * @param shell the parent shell
	 * @param monthlyLimit the monthly limit that was exceeded
	 * @return the return code from the dialog
	 */
	public static int openDialog(Shell shell, int monthlyLimit) {
		QuotaExceededDialog dialog = new QuotaExceededDialog(shell, monthlyLimit);
		return dialog.open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("AI Assistant - Free Tier Limit Reached");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// TitleAreaDialog builds its title area before calling createDialogArea, so setting the
		// title and message here takes effect.
		setTitle("Monthly Interaction Limit Reached");
		// monthlyLimit is shown as given. With a limit of 50 this reads "You've used all 50 free
		// AI interactions for this month."
		setMessage("You've used all " + monthlyLimit + " free AI interactions for this month.");

		Composite area = (Composite) super.createDialogArea(parent);

		// Main container
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 15;
		container.setLayout(layout);

		// Explanation text
		Label explanationLabel = new Label(container, SWT.WRAP);
		explanationLabel.setText(
			"The AI Assistant helps you configure load tests, analyze results, and troubleshoot issues. "
			+ "Your free tier includes " + monthlyLimit + " AI interactions per month.\n\n"
			+ "To continue using the AI Assistant with unlimited interactions, "
			+ "please purchase a Northwind Stress Suite license."
		);
		GridData explanationData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A wrapping Label with no width hint asks for its full single-line width and would
		// stretch the dialog. The 400-pixel hint makes it wrap instead.
		explanationData.widthHint = 400;
		explanationLabel.setLayoutData(explanationData);

		// Benefits list
		Label benefitsLabel = new Label(container, SWT.WRAP);
		benefitsLabel.setText(
			"With a license, you get:\n"
			+ "  \u2022 Unlimited AI Assistant interactions\n"
			+ "  \u2022 Cloud and remote load engines\n"
			+ "  \u2022 Priority support\n"
			+ "  \u2022 Advanced reporting and analysis"
		);
		GridData benefitsData = new GridData(SWT.FILL, SWT.TOP, true, false);
		benefitsData.widthHint = 400;
		benefitsLabel.setLayoutData(benefitsData);

		// Link to pricing page
		Link pricingLink = new Link(container, SWT.NONE);
		// Only the text inside the anchor tag is clickable. The handler ignores the event's link
		// text and always opens PURCHASE_URL.
		pricingLink.setText("Learn more at <a>" + PURCHASE_URL + "</a>");
		pricingLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The boolean from Program.launch is ignored, so a failed launch gives the user no
				// feedback.
				Program.launch(PURCHASE_URL);
			}
		});
		pricingLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// Quota reset info
		Label resetLabel = new Label(container, SWT.WRAP);
		resetLabel.setText("Your free tier quota resets at the beginning of each calendar month.");
		resetLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		GridData resetData = new GridData(SWT.FILL, SWT.TOP, true, false);
		resetData.widthHint = 400;
		resetLabel.setLayoutData(resetData);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create "View Pricing" button; okPressed opens the pricing page
		createButton(parent, IDialogConstants.OK_ID, "View Pricing", true);

		// Create Cancel button
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
	}

	@Override
	protected void okPressed() {
		// Open the pricing page
		Program.launch(PURCHASE_URL);
		super.okPressed();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
