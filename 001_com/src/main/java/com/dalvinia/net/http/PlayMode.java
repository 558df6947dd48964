package com.dalvinia.net.http;

/**
 * How far a virtual user plays before it pauses.
 */
public enum PlayMode {
    /** play the whole test case */
    DEFAULT_MODE_REPLAY_INTERACTIVE,
    /** play one page, then pause */
    SINGLE_PAGE,
    /** play one transaction, then pause */
    SINGLE_URL;
}
