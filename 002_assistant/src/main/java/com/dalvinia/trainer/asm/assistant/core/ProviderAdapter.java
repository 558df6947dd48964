package com.dalvinia.trainer.asm.assistant.core;

import java.util.List;
import java.util.Optional;

/**
 * Per-turn adapter contract between the turn executor and the active
 * model provider.
 */
public interface ProviderAdapter {

    /**
     * Issue a single completion request.
     *
     * @param state            conversation state for this call.
     * @param tools            currently-advertised tool schemas.
     * @param systemPromptBase base system-prompt text.
     * @param modelProfile     model profile currently in force.
     * @param cancellation     cancellation token.
     * @throws AdapterTransportException for transport-level failures.
     * @throws AdapterProtocolException  for malformed provider responses.
     */
    AdapterResponse send(ConversationState state,
                         List<ToolSchema> tools,
                         String systemPromptBase,
                         ModelProfile modelProfile,
                         CancellationToken cancellation)
            throws AdapterTransportException, AdapterProtocolException;

    /**
     * Overload that accepts an optional {@code forcedToolName}. The default
     * implementation ignores it and forwards to the 5-arg {@link #send};
     * adapters that honor a forced tool override this method.
     *
     * @param forcedToolName when present, the tool the model should be
     *                       forced to invoke; {@code Optional.empty()}
     *                       means no forced constraint.
     * @throws AdapterTransportException for transport-level failures.
     * @throws AdapterProtocolException  for malformed provider responses.
     */
    default AdapterResponse send(ConversationState state,
                                 List<ToolSchema> tools,
                                 String systemPromptBase,
                                 ModelProfile modelProfile,
                                 CancellationToken cancellation,
                                 Optional<String> forcedToolName)
            throws AdapterTransportException, AdapterProtocolException {
        // forcedToolName is discarded here. An adapter that does not override this method sends
        // the same request as the five-argument form. The Optional is never inspected, so even a
        // null argument passes through without error.
        return send(state, tools, systemPromptBase, modelProfile, cancellation);
    }
}
