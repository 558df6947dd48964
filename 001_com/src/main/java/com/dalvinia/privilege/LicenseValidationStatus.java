package com.dalvinia.privilege;

/**
 * Defines codes for results of attempts to validate license keys.
 */
public enum LicenseValidationStatus
{
    /**
     * A new constant is left out of every predicate below until it is added to each one.
     */
    VALID("License is valid and current"),
    VERSION_OBSOLETE("License needs to be updated for this version"),
    VERSION_TOO_NEW("License is for a newer version of the application"),
    EXPIRED("License has expired"),
    DEACTIVATED("License has been deactivated"),
    INVALID("License is invalid or has been tampered with"),
    NO_LICENSE("No license found"),
    DISABLED("License manager is disabled");

    private final String message;

    LicenseValidationStatus(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Returns true if the app may be able to use the current license if it
     * downloads a license upgrade for the current most-recent version.
     */
    public boolean isUpgradeNeeded()
    {
        return this == VERSION_OBSOLETE;
    }

    /**
     * Returns true if the app supports operating in demo mode.
     */
    public boolean allowsDemoMode()
    {
        return this == NO_LICENSE;
    }

    /**
     * Returns true if the app should exit if it cannot perform license activation.
     */
    public boolean requiresExit()
    {
        // Only these two force an exit; EXPIRED, DEACTIVATED and VERSION_OBSOLETE do not.
        return this == INVALID || this == DISABLED;
    }

    /**
     * Returns true if this is a status that is reporting some kind of error.
     */
    public boolean isError()
    {
        // Every status except VALID counts as an error, including NO_LICENSE, which still allows
        // demo mode.
        return this != VALID;
    }
}
