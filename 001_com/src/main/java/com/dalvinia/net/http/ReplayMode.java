package com.dalvinia.net.http;

/**
 * Whether a replay is watched by the user, who may pause and step it, or runs unattended.
 */
public enum ReplayMode {
    INTERACTIVE,
    UNATTENDED;
}
