package com.dalvinia.trainer.asm.assistant.mcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dalvinia.trainer.asm.assistant.mcp.SensitiveToolRegistry.SensitiveToolAuthState;

class SensitiveToolRegistryTest {

    @Test
    void grantIsConsumedOnceAndOnlyForGatedTools() {
        SensitiveToolAuthState state = new SensitiveToolAuthState();
        assertFalse(state.tryConsume("run_replay"));

        state.grant("run_replay", "turn-1");
        state.grant("run_asm", "turn-1");
        state.grant("list_pages", "turn-1");
        assertTrue(state.hasValidGrant("run_replay"));
        assertTrue(state.hasValidGrant("run_asm"));
        assertFalse(state.hasValidGrant("list_pages"));

        assertTrue(state.tryConsume("run_replay"));
        assertFalse(state.tryConsume("run_replay"));
        assertFalse(state.hasValidGrant("run_replay"));

        state.clearPending();
        assertFalse(state.hasValidGrant("run_asm"));
    }
}
