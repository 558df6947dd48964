package com.dalvinia.trainer.playback.datasource2;

/**
 * An object that refers to data sources and can produce a copy of itself in
 * which those references are replaced.
 */
public interface CanReplaceDatasources<Implementation>
{
    /**
     * Replaces all references in this object based on the given context.
     * 
     * @param replacements the replacements to apply.
     * @return this object if nothing was replaced, otherwise the replacement copy.
     */
    CanReplaceDatasources<Implementation> replaceReferences(
            DataSourceReplacementContext<Implementation> replacements);
}
