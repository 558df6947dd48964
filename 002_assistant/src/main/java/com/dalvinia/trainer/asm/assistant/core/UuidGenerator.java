package com.dalvinia.trainer.asm.assistant.core;

import java.util.UUID;

/**
 * Source of fresh identifiers. Provided as an interface so tests can
 * substitute deterministic generators.
 */
public interface UuidGenerator {
    String newId();

    /**
     * Default generator: {@link UUID#randomUUID()} string form.
     */
    static UuidGenerator random() {
        // Each call returns a fresh random version-4 UUID in the 36-character hyphenated form.
        return new UuidGenerator() {
            @Override public String newId() {
                return UUID.randomUUID().toString();
            }
        };
    }
}
