package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * Something that acts on a transaction at replay: a filter, an extractor, a validator or a
 * post-processor.  Actors are kept in {@link ActorList}s and stored with the test case.
 */
public interface Actor
extends Serializable, CanReplaceDatasources<Http> {
    /**
     * Returns the tag that marks who configured this actor (a view, a command, ...).
     *
     * @return the tag, or null if the actor is untagged
     */
    String getTag();

    /**
     * Sets the tag that marks who configured this actor.
     *
     * @param tag the tag, or null to untag the actor
     */
    void setTag(String tag);

    /**
     * Returns whether this actor needs the professional edition.
     *
     * @return true if the actor is a professional feature
     */
    @Deprecated
    default boolean isPro() {
        return false;
    }

    /**
     * Returns the data sources whose values this actor uses at replay.
     *
     * @return the data sources, possibly empty; null if the actor uses none
     */
    default Set<DataSource<Http>> getDependencies() {
        return null;
    }

    /**
     * Returns a user-presentable description of what this actor does.
     *
     * @return the description
     */
    CharSequence getDescription();

    /**
     * Returns this actor with the data sources it refers to replaced as the context says.
     *
     * @param references the replacements
     * @return this actor, or a copy that refers to the replacements
     */
    @Override
    default Actor replaceReferences(DataSourceReplacementContext<Http> references) {
        return this;
    }
}
