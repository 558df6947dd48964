package com.dalvinia.trainer.asm.assistant.ui.preferences;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.client.AiProviderSettings;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.provider.LiveModelEndpoint;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences → Web Performance → Accounts → AI Assistant: the
 * provider the assistant talks to (Anthropic, OpenAI or AWS
 * Bedrock), its credentials (an API key, or an AWS region with
 * optional access keys), and the model, chosen from the list
 * {@link ProviderModelLister} supplies. Test Connection runs a
 * {@link TestConnectionJob} with the values as entered.
 *
 * <p>The settings are stored through {@link AiProviderSettings},
 * where {@link ProviderAdapterFactory} reads them.</p>
 */
public final class AiAssistantPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage {

	/** The providers offered, in the order of the combo. */
	private static final ModelProfile.ProviderKind[] PROVIDERS = {
			ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
			ModelProfile.ProviderKind.OPENAI_RESPONSES,
			ModelProfile.ProviderKind.BEDROCK_CONVERSE };

	private static final String[] PROVIDER_LABELS = {
			"Anthropic", "OpenAI", "AWS Bedrock" };

	/** Max tokens of the connection test's answer. */
	private static final int TEST_MAX_TOKENS = 64;

	/** Width at which the page's notes wrap. */
	private static final int NOTE_WIDTH = 400;

	private Combo providerCombo;
	private Text apiKeyText;
	private Text regionText;
	private Text accessKeyText;
	private Text secretKeyText;
	private Combo modelCombo;
	private Label modelSourceLabel;
	private Button testButton;
	private Label testResultLabel;

	@Override
	public void init(IWorkbench workbench) {
		setDescription("Choose the AI provider the AI Assistant talks to, "
				+ "enter its credentials and pick a model.");
		noDefaultButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		addLabel(composite, "Provider:");
		providerCombo = new Combo(composite, SWT.READ_ONLY);
		providerCombo.setItems(PROVIDER_LABELS);
		providerCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		providerCombo.addListener(SWT.Selection, e -> showProvider(selectedKind()));

		apiKeyText = createText(composite, "API key:", SWT.PASSWORD);
		regionText = createText(composite, "AWS region:", SWT.NONE);
		accessKeyText = createText(composite, "AWS access key ID:", SWT.NONE);
		secretKeyText = createText(composite, "AWS secret access key:", SWT.PASSWORD);

		Label hint = new Label(composite, SWT.WRAP);
		hint.setText("Leave the AWS keys blank to use the default AWS credentials "
				+ "(environment, profile or instance role).");
		hint.setLayoutData(noteLayout(3));

		addLabel(composite, "Model:");
		modelCombo = new Combo(composite, SWT.DROP_DOWN);
		modelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button listButton = new Button(composite, SWT.PUSH);
		listButton.setText("Refresh List");
		listButton.addListener(SWT.Selection, e -> listModels());
		modelSourceLabel = new Label(composite, SWT.WRAP);
		modelSourceLabel.setLayoutData(noteLayout(3));

		testButton = new Button(composite, SWT.PUSH);
		testButton.setText("Test Connection");
		testButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		testButton.addListener(SWT.Selection, e -> testConnection());
		testResultLabel = new Label(composite, SWT.WRAP);
		testResultLabel.setLayoutData(noteLayout(2));

		ModelProfile.ProviderKind configured = AiProviderSettings.load().getKind();
		showProvider(configured != null ? configured : PROVIDERS[0]);
		return composite;
	}

	@Override
	public boolean performOk() {
		if (providerCombo == null) {
			return true;
		}
		try {
			enteredSettings().store();
			return true;
		} catch (IOException e) {
			Debug.log.out("AiAssistantPreferencePage.performOk() - unable to save", e);
			setErrorMessage("Unable to save the AI Assistant settings: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fills the fields with the settings stored for the provider
	 * and lists its models.
	 */
	private void showProvider(ModelProfile.ProviderKind kind) {
		for (int i = 0; i < PROVIDERS.length; i++) {
			if (PROVIDERS[i] == kind) {
				providerCombo.select(i);
			}
		}
		AiProviderSettings stored = AiProviderSettings.load(kind);
		boolean bedrock = kind == ModelProfile.ProviderKind.BEDROCK_CONVERSE;
		apiKeyText.setText(nonNull(stored.getApiKey()));
		regionText.setText(nonNull(stored.getRegion()));
		accessKeyText.setText(nonNull(stored.getAccessKey()));
		secretKeyText.setText(nonNull(stored.getSecretKey()));
		apiKeyText.setEnabled(!bedrock);
		regionText.setEnabled(bedrock);
		accessKeyText.setEnabled(bedrock);
		secretKeyText.setEnabled(bedrock);
		modelCombo.setItems(ProviderModelLister.staticFallbackFor(kind).toArray(new String[0]));
		modelCombo.setText(nonNull(stored.getModelId()));
		testResultLabel.setText("");
		listModels();
	}

	/**
	 * Lists the provider's models off the UI thread: live when the
	 * provider answers, else the static list.
	 */
	private void listModels() {
		final ModelProfile.ProviderKind kind = selectedKind();
		final AiProviderSettings entered = enteredSettings();
		final Display display = getShell().getDisplay();
		modelSourceLabel.setText("Listing models...");
		Job job = new Job("AI Assistant — List Models") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ProviderModelLister lister = new ProviderModelLister(
						new LiveModelEndpoint(entered.getAccessKey(), entered.getSecretKey()));
				final ProviderModelLister.ModelListResult result = lister.listModels(kind,
						new ProviderModelLister.ProviderCredentials(entered.getApiKey(), entered.getRegion()));
				if (!display.isDisposed()) {
					display.asyncExec(() -> showModels(kind, result));
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	private void showModels(ModelProfile.ProviderKind kind,
			ProviderModelLister.ModelListResult result) {
		if (modelCombo.isDisposed() || selectedKind() != kind) {
			return;
		}
		// A model the user has chosen or typed is kept, whether listed
		// or not; an empty choice takes the first model the provider
		// lists.
		String chosen = modelCombo.getText();
		List<String> ids = result.modelIds();
		boolean live = result.source() == ProviderModelLister.Source.LIVE;
		modelCombo.setItems(ids.toArray(new String[0]));
		modelCombo.setText(chosen.isEmpty() && live && !ids.isEmpty() ? ids.get(0) : chosen);
		modelSourceLabel.setText(live
				? "Models listed by the provider."
				: "Typical models (the provider's list is unavailable: "
						+ result.diagnosticDetail() + ").");
		modelSourceLabel.getParent().layout(true);
	}

	/**
	 * Runs the connection test with the values as entered.
	 */
	private void testConnection() {
		AiProviderSettings entered = enteredSettings();
		String modelId = entered.getModelId() != null ? entered.getModelId()
				: modelCombo.getItemCount() > 0 ? modelCombo.getItem(0) : null;
		if (modelId == null) {
			showTestResult(ConnectionTestResult.failure("Choose a model."));
			return;
		}
		ProviderAdapter adapter;
		try {
			adapter = ProviderAdapterFactory.createProviderAdapter(entered, TEST_MAX_TOKENS);
		} catch (IllegalArgumentException | IllegalStateException e) {
			showTestResult(ConnectionTestResult.failure("Configuration error: " + e.getMessage()));
			return;
		}
		final Display display = getShell().getDisplay();
		TestConnectionJob job = new TestConnectionJob(
				new ProviderAdapterConnectionTestStrategy(adapter, modelId, entered.getKind()),
				result -> {
					if (!display.isDisposed()) {
						display.asyncExec(() -> showTestResult(result));
					}
				});
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (display.isDisposed()) {
					return;
				}
				display.asyncExec(() -> {
					if (!testButton.isDisposed()) {
						testButton.setEnabled(true);
					}
				});
			}
		});
		testButton.setEnabled(false);
		testResultLabel.setText("Testing...");
		job.schedule();
	}

	private void showTestResult(ConnectionTestResult result) {
		if (testResultLabel.isDisposed()) {
			return;
		}
		testResultLabel.setText(result.message());
		testResultLabel.getParent().layout(true);
	}

	private AiProviderSettings enteredSettings() {
		return new AiProviderSettings(selectedKind(), apiKeyText.getText(), regionText.getText(),
				accessKeyText.getText(), secretKeyText.getText(), modelCombo.getText());
	}

	private ModelProfile.ProviderKind selectedKind() {
		int index = providerCombo.getSelectionIndex();
		return PROVIDERS[index < 0 ? 0 : index];
	}

	private static GridData noteLayout(int columns) {
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1);
		data.widthHint = NOTE_WIDTH;
		return data;
	}

	private static void addLabel(Composite composite, String label) {
		new Label(composite, SWT.NONE).setText(label);
	}

	private static Text createText(Composite composite, String label, int style) {
		addLabel(composite, label);
		Text text = new Text(composite, SWT.BORDER | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return text;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
