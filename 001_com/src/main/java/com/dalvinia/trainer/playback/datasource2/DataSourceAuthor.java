package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * The author of a data source: who (or which automatic step) configured it.
 */
public interface DataSourceAuthor extends Serializable
{
    /**
     * Returns true if data sources by this author are a feature of the Pro edition.
     * @return true for Pro-only authors.
     */
    boolean isPro();
}
