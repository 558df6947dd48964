package com.dalvinia.trainer.asm.assistant.ui;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.model.AiConversation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * AI Assistant View.
 * Uses Local MCP architecture where tools execute in-process.
 */
public class AsmAssistantView extends ViewPart {

	public static final String VIEW_ID = "com.dalvinia.trainer.asm.assistant.ui.AsmAssistantView";

	private AsmAssistantPanel assistantPanel;
	private ConversationController controller;
	private HTTPTestCase currentTestCase;
	private AiConversation conversation;

	public AsmAssistantView() {
		super();
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);

		// Create conversation and controller with Local MCP architecture
		conversation = new AiConversation("general");
		// With no test case yet, the controller starts with a "general" conversation and a null
		// test case.
		controller = new ConversationController(conversation, null, McpToolFactory.createRegistry());
		Debug.log.out("AsmAssistantView: Controller initialized with Local MCP architecture");

		// Create assistant panel
		assistantPanel = new AsmAssistantPanel(container, SWT.NONE, controller);
		assistantPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override
	public void setFocus() {
		if (assistantPanel != null) {
			assistantPanel.setFocus();
		}
	}

	@Override
	public void dispose() {
		// controller is still null if the part was closed before createPartControl ran.
		if (controller != null) {
			controller.shutdown();
		}
		super.dispose();
	}

	/**
	 * Set the test case for this view. Starts a new conversation and
	 * controller for the test case. Null is ignored.
	 * @param testCase the test case to use
	 */
	public void setTestCase(HTTPTestCase testCase) {
		// A null test case leaves the current conversation, controller and part name untouched.
		if (testCase == null) {
			return;
		}
		this.currentTestCase = testCase;

		// Create new conversation with the test's name
		conversation = new AiConversation(testCase.getName());

		// Recreate controller with the new test case
		if (controller != null) {
			// The old controller is shut down before being replaced. Its history is not carried
			// over, because a fresh AiConversation was created above.
			controller.shutdown();
		}
		// Each controller gets its own newly created tool registry.
		controller = new ConversationController(conversation, testCase, McpToolFactory.createRegistry());
		Debug.log.out("AsmAssistantView: Controller initialized for test case: " + testCase.getName());

		// Update the panel's controller
		if (assistantPanel != null) {
			// assistantPanel is null until createPartControl has run.
			assistantPanel.setController(controller);
		}

		// Update part name
		setPartName("AI Assistant - " + testCase.getName());
	}

	/**
	 * Get the test case being used.
	 * @return the test case, or null if none configured
	 */
	public HTTPTestCase getTestCase() {
		return currentTestCase;
	}

	/**
	 * Get the conversation associated with this view.
	 * @return the conversation, or null if none configured
	 */
	public AiConversation getConversation() {
		return conversation;
	}

	/**
	 * Get the controller used by this view.
	 * @return the controller, or null if none configured
	 */
	public ConversationController getController() {
		return controller;
	}

	/**
	 * Clear the current conversation history and reset the UI panel.
	 */
	public void clearConversation() {
		if (conversation != null) {
			// This clears messages in place, so the controller keeps the same conversation object.
			conversation.clearMessages();
		}

		if (assistantPanel != null) {
			assistantPanel.clearChatHistory();
		}
	}
}
