package com.dalvinia.trainer.asm.assistant.ui;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.model.AiConversation;
import com.dalvinia.trainer.asm.assistant.model.Message;
import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * Chat interface panel for AI-powered test case analysis.
 * 
 * Features:
 * - Scrollable conversation history area with message bubbles
 * - Text input field for user messages
 * - Styled message bubbles (user on right, AI on left)
 * - Error/system message styling
 * - Async message handling (non-blocking UI)
 * - Account gating at the send-message entry point
 */
public class AsmAssistantPanel extends Composite {
    
    // UI Components
    private ScrolledComposite chatScrolled;      // Scrollable area for chat
    private Composite chatContainer;            // Container for message bubbles
    private Composite emptyState;               // Empty state widget
    private boolean hasMessages = false;        // Track if we have any messages
    
    // Status and controls
    private Label statusLabel;                   // Status text in bottom bar
    private Text inputField;                    // Multi-line input with soft borders
    private Button sendButton;                  // 36x36 send button with triangle
    private Button cancelButton;                // Cancel button (visible during loading)
    private Button clearButton;                 // Clear chat button
    private Composite statusDot;                // Colored dot in bottom bar
    private boolean pulseAnimationRunning = false;  // Track if pulse animation is active
    private int pulseAlpha = 255;               // Current alpha value for pulsing (255 = fully opaque)
    /**
     * Only -1 or 1; flipped at the 100 and 255 bounds.
     */
    private int pulseDirection = -1;           // Direction of pulse animation (-1 = fading, 1 = brightening)
    private static final int PULSE_STEP = 15;  // Alpha change per step
    private static final int PULSE_DELAY_MS = 50;  // Milliseconds between animation frames
    private static final int DOT_SIZE = 8;       // Dot diameter in pixels
    
    // Controller and state
    private ConversationController controller;
    /**
     * Guards both new sends and auth button clicks. It is written on the UI thread except when the
     * display is already gone.
     */
    private boolean isProcessing = false;  // Prevent multiple concurrent requests
    private boolean isCanceled = false;    // Track if user canceled the request
    private boolean isFirstMessage = true; // Track if this is the first message in session
    // Tool names queued by ProgressListener.onAuthorizationRequired during a
    // turn; the matching Approve/Deny buttons are created on the UI thread
    // once the turn has finished.
    private final java.util.List<String> pendingAuthRequests = new ArrayList<>();
    /**
     * Wrappers currently showing Approve/Deny buttons, kept so cancel can dispose them.
     */
    private final java.util.List<Composite> pendingAuthComposites = new ArrayList<>();
    
    // Formatter for timestamps
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    
    // UI colors
    private Color userBubbleBg;
    private Color userBubbleText;
    private Color aiBubbleBg;
    private Color aiBubbleText;
    private Color statusGreen;
    private Color statusYellow;
    private Color accentColor;
    private Color lightGrayBg;
    private Color veryLightGrayBg;
    private Color borderGray;
    private Color darkGray;
    private Color mediumGray;
    private Color lightGray;
    private Color veryLightGray;
    private Color systemColor;
    private Color errorColor;
    
    // Fonts
    private Font boldFont;      // Bold font for labels and buttons
    
    // Images
    private Image emptyStateIcon;
    
    /**
     * Creates the AI Assistant panel with the specified conversation controller.
     * 
     * @param parent the parent composite
     * @param style the style bits
     * @param controller the conversation controller for AI interaction
     */
    public AsmAssistantPanel(Composite parent, int style, ConversationController controller) {
        // Order matters. Colors must exist before createControls uses them, statusLabel must exist
        // before updateStatus, and the listener is registered last so no callback arrives before
        // the widgets exist.
        super(parent, style);
        this.controller = controller;
        initializeColors();
        createControls();
        updateStatus("Ready");
        registerProgressListener(controller);
    }

    private void registerProgressListener(ConversationController ctrl) {
        // With no controller, no listener is registered and the panel receives no progress
        // callbacks.
        if (ctrl == null) {
            return;
        }
        ctrl.setProgressListener(new ConversationController.ProgressListener() {
            @Override
            public void onProgressUpdate(final String status) {
                // Progress callbacks may arrive on the network thread. Every UI change is
                // therefore marshalled onto the UI thread through asyncExec.
                Display display = getDisplay();
                if (display == null || display.isDisposed()) {
                    return;
                }
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(status);
                    }
                });
            }

            @Override
            public void onIntermediateText(final String text) {
                Display display = getDisplay();
                if (display == null || display.isDisposed()) {
                    return;
                }
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (chatContainer != null && !chatContainer.isDisposed()) {
                            appendMessage("AI Assistant", text, aiBubbleText);
                        }
                    }
                });
            }

            @Override
            public void onPushMessage(final String messageType, final String content) {
                Display display = getDisplay();
                if (display == null || display.isDisposed()) {
                    return;
                }
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (chatContainer != null && !chatContainer.isDisposed()) {
                            appendMessage("AI Assistant", content, aiBubbleText);
                            Debug.log.out("AsmAssistantPanel: Displayed push message: " + messageType);
                        }
                    }
                });
            }

            @Override
            public void onAuthorizationRequired(final String toolName,
                                                 final String denialKind,
                                                 final String requestedInputJson) {
                Display display = getDisplay();
                if (display == null || display.isDisposed()) {
                    return;
                }
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // This only queues the request. The same tool name queued twice yields two
                        // Approve/Deny pairs when the queue is flushed.
                        pendingAuthRequests.add(toolName);
                        Debug.log.out("AsmAssistantPanel: queued auth request for " + toolName + " (kind=" + denialKind + ")");
                    }
                });
            }
        });
    }
    
    /**
     * Initializes the colors used in the UI.
     */
    private void initializeColors() {
        Display display = getDisplay();
        
        // User bubble (green)
        userBubbleBg = new Color(display, 92, 184, 138);   // #5CB88A
        userBubbleText = new Color(display, 51, 51, 51);
        
        // AI bubble (light gray)
        aiBubbleBg = new Color(display, 240, 240, 240);    // #F0F0F0
        aiBubbleText = new Color(display, 51, 51, 51);
        
        // Status dot colors
        statusGreen = new Color(display, 92, 184, 138);    // #5CB88A
        statusYellow = new Color(display, 255, 182, 39);   // #FFB627
        
        // Primary accent color (links, focus border, send button)
        accentColor = new Color(display, 92, 184, 138);     // #5CB88A
        
        // Background colors
        lightGrayBg = new Color(display, 250, 250, 250);    // #FAFAFA
        veryLightGrayBg = new Color(display, 245, 245, 245); // #F5F5F5
        borderGray = new Color(display, 224, 224, 224);     // #E0E0E0
        
        // Text colors
        darkGray = new Color(display, 51, 51, 51);          // #333
        mediumGray = new Color(display, 102, 102, 102);     // #666
        lightGray = new Color(display, 153, 153, 153);      // #999
        veryLightGray = new Color(display, 204, 204, 204);  // #CCC
        systemColor = new Color(display, 128, 128, 128);
        errorColor = new Color(display, 143, 42, 28);      // #8F2A1C
        
        // Create bold font for labels and buttons
        FontData[] fontData = display.getSystemFont().getFontData();
        for (FontData fd : fontData) {
            fd.setStyle(SWT.BOLD);
        }
        // Every FontData entry is set to bold, so the bold font keeps the system font's face and
        // size.
        boldFont = new Font(display, fontData);
    }
    
    /**
     * Creates the placeholder shown while the chat has no messages.
     */
    private void createEmptyState() {
        emptyState = new Composite(chatContainer, SWT.NONE);
        GridData emptyData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // The 200 px minimum keeps the placeholder from collapsing in a short chat area.
        emptyData.minimumHeight = 200;
        emptyState.setLayoutData(emptyData);
        emptyState.setBackground(chatContainer.getBackground());
        GridLayout emptyLayout = new GridLayout(1, false);
        emptyLayout.horizontalSpacing = 0;
        emptyLayout.verticalSpacing = 12;
        emptyState.setLayout(emptyLayout);
        
        // Icon from resources, falling back to a text glyph
        try {
            InputStream iconStream = getClass().getClassLoader()
                .getResourceAsStream("icons/48x48/ai-assistant-empty.png");
            if (iconStream != null) {
                emptyStateIcon = new Image(getDisplay(), iconStream);
                // The stream is closed once the image is loaded. Any failure while loading falls
                // back to the text glyph below.
                iconStream.close();
                Label iconLabel = new Label(emptyState, SWT.CENTER);
                iconLabel.setImage(emptyStateIcon);
                iconLabel.setBackground(emptyState.getBackground());
                iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            } else {
                Label iconLabel = new Label(emptyState, SWT.CENTER);
                iconLabel.setText("\u2728");
                iconLabel.setFont(new Font(getDisplay(), "Arial", 32, SWT.NORMAL));
                iconLabel.setForeground(veryLightGray);
                iconLabel.setBackground(emptyState.getBackground());
                iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            }
        } catch (Exception e) {
            Label iconLabel = new Label(emptyState, SWT.CENTER);
            iconLabel.setText("\u2728");
            iconLabel.setFont(new Font(getDisplay(), "Arial", 32, SWT.NORMAL));
            iconLabel.setForeground(veryLightGray);
            iconLabel.setBackground(emptyState.getBackground());
            iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        }
        
        Label mainText = new Label(emptyState, SWT.CENTER | SWT.WRAP);
        mainText.setText("Ask me anything about your\nload test configuration");
        mainText.setForeground(lightGray);
        mainText.setBackground(emptyState.getBackground());
        mainText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        
        Label hintText = new Label(emptyState, SWT.CENTER);
        hintText.setText("Press Enter to send");
        hintText.setForeground(veryLightGray);
        hintText.setBackground(emptyState.getBackground());
        hintText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
    }
    
    /**
     * Creates the 3-section layout: message area, input section, status bar.
     */
    private void createControls() {
        // Main layout with zero margins for precise control
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);
        
        // ===== Section 1: Message Area =====
        // Scroll container - use vertical scroll only to prevent horizontal scrollbar
        chatScrolled = new ScrolledComposite(this, SWT.V_SCROLL | SWT.BORDER);
        chatScrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Expanding in both directions makes the content at least as large as the viewport. There
        // is no H_SCROLL, so widths must fit the viewport.
        chatScrolled.setExpandHorizontal(true);
        chatScrolled.setExpandVertical(true);
        chatScrolled.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        // Container for message bubbles
        chatContainer = new Composite(chatScrolled, SWT.NONE);
        GridLayout chatLayout = new GridLayout(1, false);
        chatLayout.marginWidth = 12;
        chatLayout.marginHeight = 12;
        chatLayout.verticalSpacing = 8;
        chatContainer.setLayout(chatLayout);
        chatContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        chatScrolled.setContent(chatContainer);
        
        // Create empty state widget
        createEmptyState();
        
        // Add ControlListener to recalculate bubble widths on resize
        chatScrolled.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // Bubble caps depend on the viewport width, so they are recomputed on every
                // resize.
                updateChatContainerSize();
            }
        });

        // Display-level Ctrl+Shift+C filter -- scoped to this panel via isChildFocused()
        // so it does not steal the chord from other views or editor content.
        final Listener keyFilter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only intercept when the panel (or one of its descendants) holds focus.
                if (!isChildFocused()) {
                    return;
                }
                // Ctrl+Shift+C copies the chat log.
                // SWT.MOD1 = Ctrl (Command on macOS), SWT.SHIFT = Shift.
                if (event.keyCode == 'c' &&
                        (event.stateMask & SWT.MOD1) != 0 &&
                        (event.stateMask & SWT.SHIFT) != 0) {
                    copyChatHistory();
                    // Clearing doit and setting the type to SWT.None inside a display filter stops
                    // the key event from reaching the focused widget.
                    event.doit = false;
                    event.type = SWT.None;
                }
            }
        };
        // The filter sees every KeyDown on the display. It is removed on dispose so it does not
        // outlive this panel.
        getDisplay().addFilter(SWT.KeyDown, keyFilter);
        
        // Remove the filter when the panel is disposed
        addDisposeListener((e) -> getDisplay().removeFilter(SWT.KeyDown, keyFilter));
        
        // ===== Section 2: Input Section =====
        // Container with light gray background
        Composite inputSection = new Composite(this, SWT.NONE);
        inputSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        inputSection.setBackground(lightGrayBg);
        GridLayout inputSectionLayout = new GridLayout(2, false);
        inputSectionLayout.marginWidth = 12;
        inputSectionLayout.marginHeight = 10;
        inputSectionLayout.horizontalSpacing = 8;
        inputSection.setLayout(inputSectionLayout);
        
        // Multi-line input field
        inputField = new Text(inputSection, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridData inputData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // 36 px matches the send button's height hint, so both sit on one row.
        inputData.heightHint = 36;
        inputField.setLayoutData(inputData);
        inputField.setMessage("Type your message...");
        inputField.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        inputField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Plain Enter or keypad Enter sends. Ctrl+Enter inserts a newline instead.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    if ((e.stateMask & SWT.CTRL) != 0) {  // Ctrl+Enter
                        e.doit = true;  // Allow newline
                    } else {
                        e.doit = false;  // Prevent newline
                        sendMessage();
                    }
                }
            }
        });
        
        // Add focus handler for the 2px focus border around the input field
        final boolean[] inputFocused = new boolean[1];
        // A one-element array lets both anonymous listeners share a mutable flag, since captured
        // locals must be effectively final.
        inputField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                inputFocused[0] = true;
                if (!inputSection.isDisposed()) inputSection.redraw();
            }
            @Override
            public void focusLost(FocusEvent e) {
                inputFocused[0] = false;
                if (!inputSection.isDisposed()) inputSection.redraw();
            }
        });
        
        // Paint 2px accent focus border around the text field
        inputSection.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                if (inputFocused[0] && !inputField.isDisposed()) {
                    Rectangle b = inputField.getBounds();
                    GC gc = e.gc;
                    gc.setAntialias(SWT.ON);
                    gc.setForeground(accentColor);
                    gc.setLineWidth(2);
                    int pad = 2;
                    // The 2 px ring is drawn on the parent, 2 px outside the field's bounds. The
                    // section's 12/10 px margins leave room for it. For a 300x36 field at (12,10),
                    // the ring is at (10,8), size 303x39, with 8 px arcs.
                    gc.drawRoundRectangle(b.x - pad, b.y - pad, b.width + pad * 2 - 1, b.height + pad * 2 - 1, 8, 8);
                }
            }
        });
        
        // Send button - use GridData for horizontal layout in GridLayout(2)
        sendButton = new Button(inputSection, SWT.PUSH);
        sendButton.setText("\u27A4");  // Triangle character ➤
        GridData sendData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        sendData.widthHint = 36;
        sendData.heightHint = 36;
        sendButton.setLayoutData(sendData);
        sendButton.setBackground(accentColor);
        sendButton.setForeground(userBubbleText);
        sendButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendMessage();
            }
        });
        
        // ===== Section 3: Status Bar =====
        // GridLayout(N, false) — N matches the number of children placed below:
        //   statusDot, statusLabel, cancelButton, clearButton = 4 columns.
        // The dot must be the first child; the label must be the flex column.
        Composite statusBar = new Composite(this, SWT.NONE);
        statusBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusBar.setBackground(veryLightGrayBg);
        GridLayout statusLayout = new GridLayout(4, false);
        statusLayout.marginWidth = 12;
        statusLayout.marginHeight = 6;
        statusLayout.horizontalSpacing = 6;
        statusBar.setLayout(statusLayout);

        // Colored dot (green=ready, yellow=loading) — drawn via PaintListener
        statusDot = new Composite(statusBar, SWT.DOUBLE_BUFFERED);
        GridData dotData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        dotData.widthHint = DOT_SIZE;
        dotData.heightHint = DOT_SIZE;
        statusDot.setLayoutData(dotData);
        statusDot.setBackground(veryLightGrayBg);
        statusDot.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                gc.setAntialias(SWT.ON);
                // The color is read at paint time, so every change to isProcessing must be
                // followed by a redraw, as setProcessing and updateStatus do.
                Color dotColor = isProcessing ? statusYellow : statusGreen;
                // Apply alpha for pulsing effect during processing
                if (isProcessing) {
                    gc.setAlpha(pulseAlpha);
                } else {
                    gc.setAlpha(255);
                }
                gc.setBackground(dotColor);
                gc.fillOval(0, 0, DOT_SIZE, DOT_SIZE);
            }
        });
        
        // Status text
        statusLabel = new Label(statusBar, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setText("Ready");
        statusLabel.setForeground(darkGray);
        statusLabel.setBackground(veryLightGrayBg);
        
        // Cancel button (visible only during loading)
        cancelButton = new Button(statusBar, SWT.PUSH | SWT.FLAT);
        cancelButton.setText("Cancel");
        cancelButton.setForeground(mediumGray);
        cancelButton.setBackground(veryLightGrayBg);
        cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        // A hidden control still keeps its column in GridLayout, so the status row does not shift
        // when Cancel appears.
        cancelButton.setVisible(false);  // Hidden by default
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelRequest();
            }
        });
        
        // Clear button
        clearButton = new Button(statusBar, SWT.PUSH | SWT.FLAT);
        clearButton.setText("Clear chat");
        clearButton.setForeground(mediumGray);
        clearButton.setBackground(veryLightGrayBg);
        clearButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        clearButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearChatHistory();
            }
        });
    }
    
    /**
     * Handles the send button click or Enter key press.
     * Sends the message asynchronously and displays the response.
     * 
     * Implementation Notes:
     * - Account access is checked before anything is sent
     * - Async execution keeps UI responsive
     * - Loading indicator shown during API call
     * - Error handling with user-friendly messages
     * - Gates on ProviderAdapterFactory.isConfigured() so users without
     *   an AI provider configured (Anthropic, OpenAI, or Bedrock) see a clear message.
     */
    private void sendMessage() {
        // Prevent sending while already processing
        if (isProcessing) {
            System.out.println("AsmAssistant UI: Ignoring message - still processing previous request");
            return;
        }
        
        // Text is trimmed, so whitespace-only input counts as empty, and the trimmed text is what
        // gets sent.
        String message = inputField.getText().trim();
        
        // Don't send empty messages
        if (message.isEmpty()) {
            return;
        }

        // Account gate: users without AI Assistant access are asked to log in.
        if (!AccountTierService.canUseAiAssistant()) {
            // On both gate failures the typed text stays in the input field and nothing is sent.
            // The field is cleared only after the provider check passes.
            appendSystemMessage("AI Assistant requires a free portal account. Please log in to continue.");
            updateStatus("Login required");
            AccountActionDialog.openAccountLoginForLicenseDialog(getShell());
            // Leave the typed message in the input field so the user can
            // resume after signing in, instead of clearing it.
            return;
        }

        // Bail early when no AI provider is configured.
        if (!ProviderAdapterFactory.isConfigured()) {
            appendSystemMessage(
                "No AI provider is configured yet. To use the AI Assistant, open Preferences " +
                "\u2192 Web Performance \u2192 Accounts \u2192 AI Assistant, pick a provider " +
                "(Anthropic, OpenAI, or AWS Bedrock), and enter your credentials.");
            updateStatus("No AI provider");
            return;
        }

        // Clear input field and update status
        inputField.setText("");

        // Display user message
        appendMessage("You", message, userBubbleBg);

        // Reset cancellation flag and show loading state
        isCanceled = false;
        // isCanceled is reset before the new turn starts, so a cancel from an earlier turn cannot
        // suppress this reply.
        setProcessing(true);

        // Update status based on whether this is the first message
        if (isFirstMessage) {
            updateStatus("Connecting to AI, please wait...");
        } else {
            updateStatus("Sending to AI...");
        }

        // Execute the API call asynchronously to keep UI responsive
        System.out.println("AsmAssistant UI: Starting async send for message: " +
            message.substring(0, Math.min(50, message.length())) + "...");

        // The log line shows at most the first 50 characters; shorter messages are logged whole.
        // The network call runs on its own thread and hands every result back through asyncExec,
        // because SWT widgets may only be touched on the UI thread.
        Thread backgroundThread = new Thread(() -> {
            String response = null;
            Exception error = null;

            try {
                response = controller.sendMessage(message);
                System.out.println("AsmAssistant UI: Got response, length=" +
                    (response != null ? response.length() : 0));
            } catch (Exception e) {
                error = e;
                System.err.println("AsmAssistant UI: Error from controller: " + e.getMessage());
            }

            // Store final values for lambda
            final String finalResponse = response;
            final Exception finalError = error;

            // Update UI on UI thread - use asyncExec to avoid blocking
            Display display = getDisplay();
            if (display != null && !display.isDisposed()) {
                display.asyncExec(() -> {
                    try {
                        // If canceled, skip displaying the response
                        if (isCanceled) {
                            appendMessage("System", "Request canceled by user.", errorColor);
                            updateStatus("Ready");
                            System.out.println("AsmAssistant UI: Skipping response - request was canceled");
                        } else if (finalError != null) {
                            // Handle NoAccessException with specific login guidance
                            if (finalError instanceof ConversationController.NoAccessException) {
                                appendSystemMessage("Please log in to use the AI Assistant.");
                                updateStatus("Login required");
                                AccountActionDialog.openAccountLoginForLicenseDialog(getShell());
                            }
                            // Handle QuotaExceededException
                            else if (finalError instanceof ConversationController.QuotaExceededException) {
                                ConversationController.QuotaExceededException qe =
                                    (ConversationController.QuotaExceededException) finalError;
                                appendSystemMessage("Monthly interaction limit reached.");
                                updateStatus("Quota exceeded");
                                QuotaExceededDialog.openDialog(getShell(), qe.getLimit());
                            }
                            // Display error message
                            else {
                                appendErrorMessage(formatErrorMessage(finalError.getMessage()));
                                updateStatus("Error - see chat for details");
                            }
                        } else if (finalResponse != null) {
                            // Display AI response
                            appendMessage("AI Assistant", finalResponse, aiBubbleText);
                            updateStatus("Ready");
                            // Mark that first message was successful
                            isFirstMessage = false;
                        } else {
                            appendErrorMessage("No response received from AI");
                            updateStatus("Error - no response");
                        }
                    } finally {
                        // Always clear processing state
                        setProcessing(false);
                        // setProcessing(false) re-enables the input field before focus is
                        // requested, because a disabled Text cannot take focus. It sits in finally
                        // so the UI is never left disabled if an append throws.
                        if (!inputField.isDisposed()) {
                            inputField.setFocus();
                        }
                        // Drop auth requests of a canceled turn; otherwise show the
                        // Approve/Deny buttons for any the agent queued during this turn.
                        if (isCanceled) {
                            disposeAllPendingAuth();
                        } else {
                            flushPendingAuthorizationRequests();
                        }
                    }
                });
            } else {
                // Display disposed, clean up state
                isProcessing = false;
                System.err.println("AsmAssistant UI: Display disposed, cannot update UI");
            }
        }, "AsmAssistant-NetworkThread");
        // Daemon threads do not keep the JVM alive if the workbench exits while a request is still
        // pending.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
    
    /**
     * Appends a message to the chat history with styled bubbles.
     * Creates message bubbles with user on right (green) and AI on left (gray).
     * "System" messages are shown as centered system text instead of a bubble.
     * 
     * @param role the message role ("You", "AI Assistant", "System")
     * @param content the message content/body
     * @param roleColor the color for this message
     */
    private void appendMessage(String role, String content, Color roleColor) {
        if (chatContainer == null || chatContainer.isDisposed()) {
            return;
        }
        
        // Only the exact strings "You" and "System" are special. Any other role renders as a
        // left-aligned AI bubble.
        boolean isUser = role.equals("You");
        String timestamp = TIME_FORMAT.format(new Date());
        
        // Handle system messages separately
        if (role.equals("System")) {
            appendSystemMessage(content);
            return;
        }
        
        // Create message bubble container
        createMessageBubble(isUser, content, timestamp);
    }
    
    private void appendSystemMessage(String message) {
        if (chatContainer == null || chatContainer.isDisposed()) {
            return;
        }
        
        Label systemLabel = new Label(chatContainer, SWT.WRAP | SWT.CENTER);
        systemLabel.setText("[" + message + "]");
        systemLabel.setForeground(systemColor);
        systemLabel.setBackground(chatContainer.getBackground());
        // Each system label gets its own italic font, built from the first system FontData entry
        // and disposed with the label.
        Font italicFont = new Font(getDisplay(),
            getDisplay().getSystemFont().getFontData()[0].getName(),
            getDisplay().getSystemFont().getFontData()[0].getHeight(), SWT.ITALIC);
        systemLabel.setFont(italicFont);
        systemLabel.addDisposeListener(e -> italicFont.dispose());
        GridData systemData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        // No widthHint is set before the viewport has a real width (40 px or less). Otherwise the
        // label wraps 24 px inside it; for example, 400 px gives 376.
        int availWidth = (chatScrolled != null && !chatScrolled.isDisposed()) ? chatScrolled.getClientArea().width : 0;
        if (availWidth > 40) {
            systemData.widthHint = availWidth - 24;
        }
        systemLabel.setLayoutData(systemData);
        
        chatContainer.layout(true, true);
        scrollToBottom();
    }
    
    /**
     * Renders an in-chat Approve/Deny button pair for a gated tool the model
     * just requested. Clicking either runs the corresponding
     * authorizeSensitiveTool(toolName) / declineSensitiveTool(toolName) path
     * off the UI thread; the returned text is appended as the assistant reply.
     */
    private void appendAuthorizationButtons(final String toolName) {
        if (chatContainer == null || chatContainer.isDisposed()) {
            return;
        }

        Composite wrapper = new Composite(chatContainer, SWT.NONE);
        pendingAuthComposites.add(wrapper);
        GridLayout wrapperLayout = new GridLayout(2, false);
        wrapperLayout.marginWidth = 8;
        wrapperLayout.marginHeight = 4;
        wrapperLayout.horizontalSpacing = 8;
        wrapper.setLayout(wrapperLayout);
        wrapper.setBackground(chatContainer.getBackground());
        wrapper.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

        Button approveButton = new Button(wrapper, SWT.PUSH | SWT.FLAT);
        approveButton.setText("\u2713 Approve " + toolName);
        approveButton.setForeground(mediumGray);
        approveButton.setBackground(veryLightGrayBg);
        approveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Ignore clicks while a turn is in flight.
                if (isProcessing) {
                    return;
                }
                // Only this pair is removed before the action runs, so it cannot fire twice. Other
                // open pairs stay in place.
                disposeAuthComposite(wrapper);
                appendMessage("You", "Approved " + toolName + ".", userBubbleBg);
                runAuthAction(true, toolName);
            }
        });

        Button denyButton = new Button(wrapper, SWT.PUSH | SWT.FLAT);
        denyButton.setText("\u2717 Deny");
        denyButton.setForeground(mediumGray);
        denyButton.setBackground(veryLightGrayBg);
        denyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (isProcessing) {
                    return;
                }
                disposeAuthComposite(wrapper);
                appendMessage("You", "Declined " + toolName + ".", userBubbleBg);
                runAuthAction(false, toolName);
            }
        });

        chatContainer.layout(true, true);
        scrollToBottom();
    }

    /**
     * Drains the auth-request queue and renders one button pair per pending
     * tool. Called on the UI thread after the current turn has finished.
     */
    private void flushPendingAuthorizationRequests() {
        if (pendingAuthRequests.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before rendering. A request whose buttons cannot be
        // created, because the container is disposed, is dropped rather than retried.
        java.util.List<String> tools = new ArrayList<>(pendingAuthRequests);
        pendingAuthRequests.clear();
        for (String toolName : tools) {
            appendAuthorizationButtons(toolName);
        }
    }

    /**
     * Disposes a specific auth composite (typically after the user has clicked
     * Approve or Deny) and forgets it. Other still-open auth composites are
     * left in place.
     */
    private void disposeAuthComposite(Composite c) {
        // The composite is removed from the list even if it is already disposed, so the list never
        // holds dead widgets.
        pendingAuthComposites.remove(c);
        if (c != null && !c.isDisposed()) {
            c.dispose();
            if (chatContainer != null && !chatContainer.isDisposed()) {
                chatContainer.layout(true, true);
            }
        }
    }

    /**
     * Disposes every open auth composite and drops queued requests.
     * Used when a turn is canceled.
     */
    private void disposeAllPendingAuth() {
        pendingAuthRequests.clear();
        // Iterate over a copy, because disposeAuthComposite removes entries from
        // pendingAuthComposites during the loop.
        for (Composite c : new ArrayList<>(pendingAuthComposites)) {
            disposeAuthComposite(c);
        }
        pendingAuthComposites.clear();
    }

    private void runAuthAction(final boolean approve, final String toolName) {
        if (controller == null) {
            return;
        }
        // isCanceled is not reset here. A reply that arrives after Cancel is still shown. Cancel
        // only drops the auth requests and composites that are pending.
        setProcessing(true);
        updateStatus("Sending to AI...");

        Thread t = new Thread(() -> {
            String response = null;
            Exception error = null;
            try {
                if (approve) {
                    response = controller.authorizeSensitiveTool(toolName);
                } else {
                    response = controller.declineSensitiveTool(toolName);
                }
            } catch (Exception ex) {
                error = ex;
            }
            final String finalResponse = response;
            final Exception finalError = error;
            Display display = getDisplay();
            if (display != null && !display.isDisposed()) {
                display.asyncExec(() -> {
                    try {
                        if (finalError != null) {
                            appendErrorMessage(formatErrorMessage(finalError.getMessage()));
                            updateStatus("Error - see chat for details");
                        } else if (finalResponse != null && !finalResponse.isEmpty()) {
                            appendMessage("AI Assistant", finalResponse, aiBubbleText);
                            updateStatus("Ready");
                        } else {
                            updateStatus("Ready");
                        }
                    } finally {
                        setProcessing(false);
                        // If the user canceled while we were waiting, drop
                        // any pending auth composites.
                        // Otherwise, surface anything the agent newly queued.
                        if (isCanceled) {
                            disposeAllPendingAuth();
                        } else {
                            flushPendingAuthorizationRequests();
                        }
                    }
                });
            } else {
                // Display is gone; only the flag is reset, from this worker thread.
                isProcessing = false;
            }
        }, approve ? "AsmAssistant-AuthorizeThread" : "AsmAssistant-DeclineThread");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Appends an error message with distinct red styling.
     * Error messages are visually distinct from normal AI responses.
     * 
     * @param message the error message text
     */
    private void appendErrorMessage(String message) {
        if (chatContainer == null || chatContainer.isDisposed()) {
            return;
        }
        
        // Create container for error message
        Composite wrapper = new Composite(chatContainer, SWT.NONE);
        GridLayout wrapperLayout = new GridLayout(1, false);
        wrapperLayout.marginWidth = 0;
        wrapperLayout.marginHeight = 0;
        wrapperLayout.verticalSpacing = 4;
        wrapper.setLayout(wrapperLayout);
        wrapper.setBackground(chatContainer.getBackground());
        wrapper.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        
        // Style the error header
        Label headerLabel = new Label(wrapper, SWT.NONE);
        headerLabel.setText("Error");
        headerLabel.setForeground(errorColor);
        headerLabel.setFont(boldFont);
        headerLabel.setBackground(chatContainer.getBackground());
        
        // Style the error message
        Label errorLabel = new Label(wrapper, SWT.WRAP);
        errorLabel.setText(message);
        errorLabel.setForeground(errorColor);
        errorLabel.setBackground(chatContainer.getBackground());
        Font italicFont = new Font(getDisplay(),
            getDisplay().getSystemFont().getFontData()[0].getName(),
            getDisplay().getSystemFont().getFontData()[0].getHeight(), SWT.ITALIC);
        errorLabel.setFont(italicFont);
        errorLabel.addDisposeListener(e -> italicFont.dispose());
        GridData errorData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The error text wraps 60 px inside the viewport but never below 200 px. For example, 500
        // gives 440, and 0 (not yet laid out) gives 200.
        errorData.widthHint = Math.max(200, chatScrolled.getClientArea().width - 60);
        errorLabel.setLayoutData(errorData);
        
        chatContainer.layout(true, true);
        scrollToBottom();
    }
    
    /**
     * Formats error messages for better user experience.
     * Implementation Note: Provides specific guidance for common errors.
     */
    private String formatErrorMessage(String rawMessage) {
        // Matching is case-sensitive and the first hit wins, so the order of the checks matters.
        // For example, a message containing both "credentials" and "timeout" gets the credentials
        // text. With no match, the raw message is shown unchanged.
        if (rawMessage == null) {
            return "An unexpected error occurred. Please try again.";
        }
        
        // Check for common error patterns
        if (rawMessage.contains("Tool-use loop exceeded")) {
            return "The AI got stuck in a loop trying to gather information. " +
                   "This may indicate a problem with the available tools. " +
                   "Please try a simpler question or restart the conversation.";
        }
        
        if (rawMessage.contains("credentials") || rawMessage.contains("AccessDenied")) {
            return "AWS credentials not configured or insufficient permissions. " +
                   "Please configure AWS credentials with Bedrock access in your environment.";
        }
        
        if (rawMessage.contains("model") && (rawMessage.contains("ResourceNotFound") || 
            rawMessage.contains("not found"))) {
            return "The Claude AI model is not available. " +
                   "Please ensure Claude model access is enabled in your AWS Bedrock console.";
        }
        
        if (rawMessage.contains("throttl") || rawMessage.contains("rate")) {
            return "Request rate limit exceeded. Please wait a moment and try again.";
        }
        
        if (rawMessage.contains("connect") || rawMessage.contains("timeout") || 
            rawMessage.contains("network")) {
            return "Network connection problem. Please check your internet connection and try again.";
        }
        
        if (rawMessage.contains("shut down")) {
            return "The AI assistant has been closed. Please reopen the AI Assistant panel.";
        }
        
        // Return the original message if no specific handling
        return rawMessage;
    }
    
    /**
     * Updates the chat container size based on current client area.
     * Called on resize and when messages are added.
     */
    private void updateChatContainerSize() {
        if (chatContainer == null || chatContainer.isDisposed() || chatScrolled == null || chatScrolled.isDisposed()) {
            return;
        }
        
        // Get the client area width (excluding scrollbar if present)
        Rectangle clientArea = chatScrolled.getClientArea();
        int availableWidth = clientArea.width;
        
        // Don't set size if width is 0
        if (availableWidth <= 0) {
            return;
        }
        
        // Calculate max bubble width for this resize:
        // 85% of available width minus layout overhead (margins + scrollbar + indent)
        int maxBubbleWidth = Math.max(200, (int)(availableWidth * 0.85) - 40);
        
        // Update all existing message bubbles to fit new width
        for (Control child : chatContainer.getChildren()) {
            // maxBubbleWidth is 85% of the viewport minus 40, but never below 200. For example,
            // 600 px gives 470, and 200 px gives 130, which is raised to 200.
            if (child instanceof Composite) {
                // This is a wrapper composite for a message bubble
                Composite wrapper = (Composite) child;
                for (Control wrapperChild : wrapper.getChildren()) {
                    // Only composites tagged "isBubble" by createMessageBubble are resized. Error
                    // rows hold Labels and auth rows hold Buttons, so their wrappers pass through
                    // this loop untouched.
                    if (wrapperChild instanceof Composite && wrapperChild.getData("isBubble") != null) {
                        GridData gd = (GridData) wrapperChild.getLayoutData();
                        if (gd != null) {
                            // Clear the old cap before measuring so a bubble can grow back after
                            // the panel widens. Otherwise the previous widthHint would be measured
                            // as the natural width and the bubble would never widen.
                            gd.widthHint = -1;
                            Point natural = wrapperChild.computeSize(-1, -1);
                            if (natural.x > maxBubbleWidth) {
                                gd.widthHint = maxBubbleWidth;
                            }
                        }
                    }
                }
            }
        }
        
        // Layout and update container size
        chatContainer.layout(true, true);
        // Height is computed at the viewport width so wrapped labels report their wrapped height.
        // setMinSize then lets the ScrolledComposite show a vertical scrollbar once content is
        // taller than the viewport.
        Point size = chatContainer.computeSize(availableWidth, SWT.DEFAULT);
        chatContainer.setSize(size);
        chatScrolled.setMinSize(size);
    }
    
    /**
     * Updates the empty state visibility.
     * Call this after adding/removing messages.
     */
    private void updateEmptyStateVisibility() {
        if (emptyState != null && !emptyState.isDisposed()) {
            // setVisible alone would leave the placeholder's 200 px row reserved. Setting exclude
            // on its GridData removes the row from the layout as well.
            emptyState.setVisible(!hasMessages);
            ((GridData) emptyState.getLayoutData()).exclude = hasMessages;
        }
        updateChatContainerSize();
    }
    
    /**
     * Scrolls the chat history to the bottom.
     */
    private void scrollToBottom() {
        if (chatScrolled == null || chatScrolled.isDisposed() || chatContainer == null || chatContainer.isDisposed()) {
            return;
        }
        
        // Update container size to account for new messages
        updateChatContainerSize();
        
        // Scroll after layout is complete
        getDisplay().asyncExec(() -> {
            // This runs in a later event-loop pass, after the layout triggered by the caller has
            // settled. The panel may have been disposed in between, so disposal is checked again
            // here.
            if (!chatScrolled.isDisposed()) {
                Point size = chatContainer.getSize();
                Rectangle clientArea = chatScrolled.getClientArea();
                // Target origin is content height minus viewport height, floored at 0. For
                // example, 900 px of content in a 400 px viewport scrolls to y=500, and 300 px of
                // content stays at y=0.
                int scrollY = Math.max(0, size.y - clientArea.height);
                chatScrolled.setOrigin(0, scrollY);
            }
        });
    }
    
    /**
     * Creates a message bubble with styled text and link support.
     * 
     * @param isUser true if this is a user message (right aligned)
     * @param content the message content (may contain markdown links)
     * @param timestamp the message timestamp
     */
    private void createMessageBubble(boolean isUser, String content, String timestamp) {
        // Create wrapper to control alignment within chatContainer
        Composite wrapper = new Composite(chatContainer, SWT.NONE);
        GridLayout wrapperLayout = new GridLayout(1, false);
        wrapperLayout.marginWidth = 0;
        wrapperLayout.marginHeight = 0;
        wrapperLayout.verticalSpacing = 4;
        wrapper.setLayout(wrapperLayout);
        wrapper.setBackground(chatContainer.getBackground());
        
        // Wrapper fills the full width so the bubble can be aligned left or right
        GridData wrapperData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The cap here is the same 85%-minus-40, minimum 200, rule used in
        // updateChatContainerSize, so resizing and creation agree.
        wrapper.setLayoutData(wrapperData);
        
        // Calculate max bubble width (85% of available width, with padding)
        int maxWidth = Math.max(200, (int)(chatScrolled.getClientArea().width * 0.85) - 40); // Account for padding
        
        // Create bubble composite inside wrapper
        Composite bubble = new Composite(wrapper, SWT.DOUBLE_BUFFERED);
        // The bubble composite is painted in the chat color, and the text control carries the
        // bubble color. The 16/12 px margins are the band where the painted rounded shape shows.
        bubble.setBackground(chatContainer.getBackground());
        bubble.setData("isBubble", true);
        GridLayout bubbleLayout = new GridLayout(1, false);
        bubbleLayout.marginWidth = 16;
        bubbleLayout.marginHeight = 12;
        bubble.setLayout(bubbleLayout);
        
        // Create text content
        Control textControl;
        if (isUser) {
            // User messages - plain text with word wrap (allow full expansion)
            Label messageLabel = new Label(bubble, SWT.WRAP);
            messageLabel.setText(content);
            textControl = messageLabel;
        } else {
            // AI messages - support markdown links
            textControl = createAiMessageText(bubble, content);
        }
        
        // Style the text control
        textControl.setForeground(isUser ? userBubbleText : aiBubbleText);
        textControl.setBackground(isUser ? userBubbleBg : aiBubbleBg);
        textControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // GridData for bubble: alignment within wrapper center row, natural height
        GridData bubbleData = new GridData(isUser ? SWT.END : SWT.BEGINNING, SWT.CENTER, false, false);
        
        // Cap bubble width: constrain wrapper height, let bubble size naturally
        Point naturalSize = bubble.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Size is measured before layout data is set. Only messages wider than the cap get a
        // widthHint, so short messages keep their natural width.
        if (naturalSize.x > maxWidth) {
            // Bubble is too wide — set GridData widthHint
            bubbleData.widthHint = maxWidth;
        }
        bubble.setLayoutData(bubbleData);
        
        // Style the bubble with rounded corners via paint listener
        final boolean finalIsUser = isUser;
        final Color bgColor = isUser ? userBubbleBg : aiBubbleBg;
        bubble.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                gc.setAntialias(SWT.ON);
                gc.setBackground(bgColor);
                Rectangle bounds = bubble.getClientArea();
                
                // Draw rounded rectangle with 16px corner radius
                int arc = 16;
                // The bubble's own background matches the chat, so the area outside the 16 px
                // rounded corners shows white. For a 200x50 bubble, the square fill at (184,34) or
                // (0,34), size 16x16, restores one sharp bottom corner on the speaker's side.
                gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, arc, arc);
                
                // Square off the bottom-right corner for user messages
                if (finalIsUser) {
                    gc.fillRectangle(bounds.width - arc, bounds.height - arc, arc, arc);
                } else {
                    // Square off the bottom-left corner for AI messages
                    gc.fillRectangle(0, bounds.height - arc, arc, arc);
                }
            }
        });
        
        // Add context menu to bubble (right-click → Copy)
        final String messageContent = content;
        // One menu serves both the bubble and its text so right-click works anywhere on it. It
        // copies the raw content, including markdown link syntax, not the displayed text.
        Menu contextMenu = new Menu(bubble);
        MenuItem copyItem = new MenuItem(contextMenu, SWT.PUSH);
        copyItem.setText("Copy");
        copyItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                copyToClipboard(messageContent);
            }
        });
        bubble.setMenu(contextMenu);
        textControl.setMenu(contextMenu);
        
        // Add timestamp label below bubble
        Label timeLabel = new Label(wrapper, SWT.NONE);
        timeLabel.setText((isUser ? "You" : "AI") + " \u2022 " + timestamp);
        timeLabel.setForeground(lightGray);
        timeLabel.setBackground(chatContainer.getBackground());
        // Each timestamp label owns its own 9 pt font and disposes it with the label.
        Font smallFont = new Font(getDisplay(),
            getDisplay().getSystemFont().getFontData()[0].getName(), 9, SWT.NORMAL);
        timeLabel.setFont(smallFont);
        timeLabel.addDisposeListener(e -> smallFont.dispose());
        GridData timeData = new GridData(isUser ? SWT.END : SWT.BEGINNING, SWT.CENTER, false, false);
        timeData.horizontalIndent = 4;
        timeLabel.setLayoutData(timeData);
        
        // Mark that we have messages now
        if (!hasMessages) {
            // Only the first bubble hides the placeholder. System, error and auth rows never do.
            hasMessages = true;
            updateEmptyStateVisibility();
        }
        
        // Update layout and scroll
        chatContainer.layout(true, true);
        scrollToBottom();
    }
    
    /**
     * Matches a markdown link of the form [title](url). Only http/https
     * URLs are linkified; for other schemes only the title is shown, without a
     * link, so we never expose javascript:, file:, or other schemes to the OS opener.
     */
    private static final java.util.regex.Pattern MD_LINK =
        java.util.regex.Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    private static final class LinkSpan {
        final int start;
        final int end;
        final String url;
        LinkSpan(int start, int end, String url) {
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }

    /**
     * Creates the text control for an AI message.
     *
     * Markdown-style links of the form {@code [title](https://url)} are parsed into
     * LinkSpans; the StyledText displays the link title (without the url) and colors
     * the range with the accent color, underlined. Backticks are preserved literally
     * as part of the message body. A mouse listener opens the URL via
     * {@link Program#launch(String)} when the link is clicked, and a hand cursor
     * indicates the link under the pointer.
     */
    private Control createAiMessageText(Composite parent, String content) {
        // Each markdown link is replaced by its title, and only http/https URLs get a LinkSpan.
        // For example, "See [docs](<http url>) now" displays as "See docs now" with a span from 4
        // to 8. A URL ends at the first ')' or whitespace, and a title may not contain ']'.
        List<LinkSpan> spans = new ArrayList<>();
        StringBuilder display = new StringBuilder();
        java.util.regex.Matcher m = MD_LINK.matcher(content);
        int last = 0;
        while (m.find()) {
            display.append(content, last, m.start());
            String title = m.group(1);
            String url = m.group(2);
            int start = display.length();
            display.append(title);
            if (isSafeHttpUrl(url)) {
                spans.add(new LinkSpan(start, display.length(), url));
            }
            last = m.end();
        }
        display.append(content, last, content.length());

        // NO_FOCUS, READ_ONLY and the null caret make the reply behave like a label, while
        // StyledText keeps style ranges and offset lookup for links.
        StyledText text = new StyledText(parent, SWT.WRAP | SWT.READ_ONLY | SWT.NO_FOCUS);
        text.setMargins(0, 0, 0, 0);
        text.setText(display.toString());
        text.setCaret(null);  // hide caret

        for (LinkSpan span : spans) {
            StyleRange range = new StyleRange();
            range.start = span.start;
            range.length = span.end - span.start;
            range.foreground = accentColor;
            range.underline = true;
            text.setStyleRange(range);
        }

        // Mouse listeners are attached only when at least one http/https link was found.
        if (!spans.isEmpty()) {
            final Cursor handCursor = getDisplay().getSystemCursor(SWT.CURSOR_HAND);
            text.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent e) {
                    // Only the left button follows a link; right-click is left to the Copy context
                    // menu.
                    if (e.button != 1) {
                        return;
                    }
                    LinkSpan span = spanAt(text, spans, e.x, e.y);
                    if (span != null) {
                        Program.launch(span.url);
                    }
                }
            });
            text.addMouseMoveListener(new MouseMoveListener() {
                @Override
                public void mouseMove(MouseEvent e) {
                    // A null cursor restores the control's default cursor once the pointer leaves
                    // a link.
                    text.setCursor(spanAt(text, spans, e.x, e.y) != null ? handCursor : null);
                }
            });
        }

        return text;
    }

    private static boolean isSafeHttpUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static LinkSpan spanAt(StyledText text, List<LinkSpan> spans, int x, int y) {
        int offset;
        try {
            // getOffsetAtLocation throws IllegalArgumentException when the point is not over a
            // character, such as empty space past a line end. That case is treated as no link.
            offset = text.getOffsetAtLocation(new Point(x, y));
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (LinkSpan span : spans) {
            // The span end is exclusive, matching the StyleRange length computed above.
            if (offset >= span.start && offset < span.end) {
                return span;
            }
        }
        return null;
    }
    
    /**
     * Copies text to the system clipboard.
     * 
     * @param text the text to copy
     */
    private void copyToClipboard(String text) {
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            clipboard.setContents(new Object[]{text}, new Transfer[]{textTransfer});
        } finally {
            clipboard.dispose();
        }
    }
    
    /**
     * Updates the status label text.
     * Call from the UI thread only.
     * 
     * @param status the new status text
     */
    public void updateStatus(String status) {
        // statusLabel is not null-checked, so this must not be called before createControls has
        // run.
        if (!statusLabel.isDisposed()) {
            statusLabel.setText(status);
            // Success state (Ready) uses dark text; processing state uses muted gray
            if ("Ready".equalsIgnoreCase(status)) {
                statusLabel.setForeground(darkGray);
            } else {
                statusLabel.setForeground(mediumGray);
            }
        }
        // Update the colored dot
        if (statusDot != null && !statusDot.isDisposed()) {
            statusDot.redraw();
        }
    }
    
    /**
     * Starts the pulse animation on the status dot during processing.
     * Creates a slow pulsing effect (opacity oscillates between about 0.4 and 1.0).
     */
    private void startPulseAnimation() {
        // This guard keeps repeated setProcessing(true) calls from starting a second timer chain,
        // which would double the pulse speed.
        if (pulseAnimationRunning) {
            return;  // Already running
        }
        pulseAnimationRunning = true;
        pulseAlpha = 255;
        pulseDirection = -1;  // Start by fading out
        
        // Schedule repeating timer for pulse animation
        Display display = getDisplay();
        if (display != null && !display.isDisposed()) {
            // Use a Runnable that reschedules itself
            Runnable pulseRunnable = new Runnable() {
                @Override
                public void run() {
                    // The chain stops itself on the next tick once stopPulseAnimation clears the
                    // flag or the dot is disposed. No timer handle is kept to cancel it.
                    if (!pulseAnimationRunning || statusDot == null || statusDot.isDisposed()) {
                        return;  // Stop if canceled or disposed
                    }
                    
                    // Update alpha for next frame
                    pulseAlpha += pulseDirection * PULSE_STEP;
                    
                    // Check bounds and reverse direction
                    if (pulseAlpha <= 100) {  // Min opacity ~0.4 (100/255)
                        // Alpha steps by 15 from 255: 240, 225, ..., 105, then 90, which is
                        // clamped to 100 (about 0.39 opacity). The rise back to 255 is 11 frames
                        // as well, so at 50 ms per frame a full cycle takes about 1.1 s.
                        pulseAlpha = 100;
                        pulseDirection = 1;  // Switch to brightening
                    } else if (pulseAlpha >= 255) {  // Max opacity 1.0 (255/255)
                        pulseAlpha = 255;
                        pulseDirection = -1;  // Switch to fading
                    }
                    
                    // Redraw the dot with new alpha
                    statusDot.redraw();
                    
                    // Schedule next frame if still running
                    if (pulseAnimationRunning && !display.isDisposed()) {
                        // This must be an anonymous class, not a lambda, because it reschedules
                        // itself through "this".
                        display.timerExec(PULSE_DELAY_MS, this);
                    }
                }
            };
            // Start the animation
            display.timerExec(PULSE_DELAY_MS, pulseRunnable);
        }
    }
    
    /**
     * Stops the pulse animation on the status dot.
     */
    private void stopPulseAnimation() {
        pulseAnimationRunning = false;
        pulseAlpha = 255;  // Reset to fully opaque
        if (statusDot != null && !statusDot.isDisposed()) {
            statusDot.redraw();
        }
    }
    
    /**
     * Sets the processing state (enables/disables UI during async operations).
     * Shows/hides the cancel button and starts/stops the dot animation.
     */
    private void setProcessing(boolean processing) {
        isProcessing = processing;
        // These widgets are not null-checked; setProcessing assumes createControls has completed.
        if (!sendButton.isDisposed()) {
            sendButton.setEnabled(!processing);
        }
        if (!cancelButton.isDisposed()) {
            // Cancel is both hidden and disabled when idle, so it cannot fire between turns.
            cancelButton.setVisible(processing);
            cancelButton.setEnabled(processing);
        }
        if (!inputField.isDisposed()) {
            inputField.setEnabled(!processing);
        }
        if (processing) {
            startPulseAnimation();
        } else {
            stopPulseAnimation();
        }
        if (statusDot != null && !statusDot.isDisposed()) {
            statusDot.redraw();
        }
    }
    
    /**
     * Attempts to cancel the current request.
     */
    private void cancelRequest() {
        // The flag is set before controller.cancel() so that the completion runnable, which runs
        // later on the UI thread, sees it. The Cancel button itself is hidden only when that
        // runnable calls setProcessing(false).
        isCanceled = true;
        updateStatus("Canceling...");
        System.out.println("AsmAssistant UI: User canceled request");
        // Signal the controller to cancel the underlying request
        if (controller != null) {
            controller.cancel();
        }
        // Cancel any pending auth-button composites for the abandoned turn
        // so stale Approve/Deny widgets cannot fire later.
        disposeAllPendingAuth();
    }
    
    /**
     * Clears all chat history.
     */
    public void clearChatHistory() {
        if (chatContainer != null && !chatContainer.isDisposed()) {
            // Dispose everything except the empty state
            for (Control child : chatContainer.getChildren()) {
                // Everything but the placeholder is disposed, including any auth rows. That is why
                // both auth lists are cleared below without disposing their entries again.
                if (child != emptyState) {
                    child.dispose();
                }
            }
            hasMessages = false;
            updateEmptyStateVisibility();
            chatContainer.layout(true, true);
        }
        pendingAuthRequests.clear();
        pendingAuthComposites.clear();
        if (controller != null) {
            controller.clearConversation();
        }
        // System labels do not set hasMessages, so this notice is shown together with the
        // empty-state placeholder.
        appendSystemMessage("Conversation cleared");
    }
    
    /**
     * Copies all conversation messages to clipboard.
     */
    public void copyChatHistory() {
        if (controller == null) {
            appendSystemMessage("No conversation to copy");
            return;
        }

        AiConversation conversation = controller.getConversation();
        // The log is built from the controller's conversation, not from the widgets. System
        // notices, error rows and auth buttons never appear in it. Any role other than USER is
        // labelled ASSISTANT.
        if (conversation == null || conversation.getMessageCount() == 0) {
            appendSystemMessage("No messages to copy");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("=== AI Assistant Chat Log ===\n");
        sb.append("Conversation: ").append(conversation.getTestCaseId()).append("\n");
        sb.append("Messages: ").append(conversation.getMessageCount()).append("\n");
        sb.append("=============================\n\n");

        // A fresh formatter per call, with a fuller pattern than the "h:mm a" used for bubble
        // timestamps.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Message msg : conversation.getMessages()) {
            String role = msg.getRole() == MessageRole.USER ? "USER" : "ASSISTANT";
            String timestamp = dateFormat.format(new Date(msg.getTimestamp()));
            sb.append("[").append(timestamp).append("] ").append(role).append(":\n");
            sb.append(msg.getContent()).append("\n");
            if (msg.hasToolCalls()) {
                sb.append("  (Tool calls: ").append(String.join(", ", msg.getToolCalls())).append(")\n");
            }
            sb.append("\n");
        }
        sb.append("=== End of Chat Log ===\n");

        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            clipboard.setContents(new Object[]{sb.toString()}, new Transfer[]{textTransfer});
            // The confirmation is appended before the clipboard is disposed in finally. If
            // setContents throws, no confirmation is shown.
            appendSystemMessage("Chat copied to clipboard (" + conversation.getMessageCount() + " messages)");
        } finally {
            clipboard.dispose();
        }
    }
    
    /**
     * Sets focus to the input field.
     */
    @Override
    public boolean setFocus() {
        if (inputField != null && !inputField.isDisposed()) {
            return inputField.setFocus();
        }
        return super.setFocus();
    }
    
    /**
     * Sets a new conversation controller.
     * 
     * @param controller the new controller
     */
    public void setController(ConversationController controller) {
        // The listener is registered on the new controller before the panel is cleared.
        // clearChatHistory then clears that new controller's conversation.
        this.controller = controller;
        registerProgressListener(controller);
        // Clear existing chat history when controller changes
        clearChatHistory();
    }
    
    /**
     * Checks if any child control of this composite currently has focus.
     * Used by the display filter to scope the Ctrl+Shift+C shortcut to this panel.
     * 
     * @return true if a child has focus
     */
    private boolean isChildFocused() {
        Control focused = getDisplay().getFocusControl();
        if (focused == null) {
            return false;
        }
        // Walk up from the focused control to see if it is a descendant of this composite
        Control current = focused;
        // Walks up the parent chain from the focused control; reaching this panel means focus lies
        // inside it.
        while (current != null) {
            if (current == this) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }
    
    /**
     * The pulse is stopped first so no later timer tick redraws the dot. Colors, the bold font and
     * the icon are created by this panel, so it disposes them itself.
     */
    @Override
    public void dispose() {
        // Stop pulse animation before disposing
        stopPulseAnimation();
        
        // Dispose colors
        if (userBubbleBg != null && !userBubbleBg.isDisposed()) userBubbleBg.dispose();
        if (userBubbleText != null && !userBubbleText.isDisposed()) userBubbleText.dispose();
        if (aiBubbleBg != null && !aiBubbleBg.isDisposed()) aiBubbleBg.dispose();
        if (aiBubbleText != null && !aiBubbleText.isDisposed()) aiBubbleText.dispose();
        if (statusGreen != null && !statusGreen.isDisposed()) statusGreen.dispose();
        if (statusYellow != null && !statusYellow.isDisposed()) statusYellow.dispose();
        if (accentColor != null && !accentColor.isDisposed()) accentColor.dispose();
        if (lightGrayBg != null && !lightGrayBg.isDisposed()) lightGrayBg.dispose();
        if (veryLightGrayBg != null && !veryLightGrayBg.isDisposed()) veryLightGrayBg.dispose();
        if (borderGray != null && !borderGray.isDisposed()) borderGray.dispose();
        if (darkGray != null && !darkGray.isDisposed()) darkGray.dispose();
        if (mediumGray != null && !mediumGray.isDisposed()) mediumGray.dispose();
        if (lightGray != null && !lightGray.isDisposed()) lightGray.dispose();
        if (veryLightGray != null && !veryLightGray.isDisposed()) veryLightGray.dispose();
        if (systemColor != null && !systemColor.isDisposed()) systemColor.dispose();
        if (errorColor != null && !errorColor.isDisposed()) errorColor.dispose();
        
        // Dispose fonts
        if (boldFont != null && !boldFont.isDisposed()) boldFont.dispose();
        
        // Dispose image
        if (emptyStateIcon != null && !emptyStateIcon.isDisposed()) emptyStateIcon.dispose();
        
        // super.dispose() runs last, after this panel's own resources are released.
        super.dispose();
    }
}
