/*
 * Computes the detection-rule folder fresh on every call, with no cached state, so a changed
 * system property takes effect on the next call to dfcFolder.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.filing.PreferenceFolder;

import java.io.File;

/**
 * Resolves the folder used for DFC files. Honours
 * {@code -Dwpi.detectionrules.path} as an override directory (created if
 * missing); otherwise defers to
 * {@link SystemProperties#getDetectionRulesLocation()}.
 */
public final class DetectionRuleStorage {

    public static final String PROPERTY_NAME = "wpi.detectionrules.path";

    private DetectionRuleStorage() {}

    public static PreferenceFolder dfcFolder() {
        String override = System.getProperty(PROPERTY_NAME);
        // An empty property value counts as unset and falls through to the default location.
        if (override != null && !override.isEmpty()) {
            File dir = new File(override);
            // A path that already exists skips creation, so an existing plain file reaches the
            // directory check below and fails there.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("DetectionRuleStorage: " + PROPERTY_NAME
                        + " set to '" + override + "' but directory could not be created");
            }
            if (!dir.isDirectory()) {
                throw new IllegalStateException("DetectionRuleStorage: " + PROPERTY_NAME
                        + " set to '" + override + "' but path is not a directory");
            }
            // The override path yields a one-folder result with no bundled name.
            return new PreferenceFolder(new File[] { dir });
        }
        return PreferenceFolder.forUserFolderAndBundledName(
                new File(SystemProperties.getDetectionRulesLocation()),
                "dfc");
    }
}
