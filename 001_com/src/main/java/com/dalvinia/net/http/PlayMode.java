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

    /**
     * @param play_mode the number of a play mode, as engines were sent it before play modes
     *            were an enum (its ordinal)
     * @throws IllegalArgumentException if no play mode has that number
     */
    public static PlayMode upgradePlayMode(int play_mode) {
        PlayMode[] modes = values();
        if (play_mode < 0 || play_mode >= modes.length)
            throw new IllegalArgumentException("PlayMode.upgradePlayMode() - unknown play mode " + play_mode);
        return modes[play_mode];
    }
}
