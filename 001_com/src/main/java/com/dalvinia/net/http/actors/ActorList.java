package com.dalvinia.net.http.actors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of {@link Actor}s of one kind, such as the filters or the extractors of a
 * transaction.  The list may hold nulls left by damaged files; callers skip or remove them.
 *
 * @param <T> the kind of actor held
 */
public abstract class ActorList<T extends Actor>
implements Serializable, Iterable<T> {
    protected ActorList() {
    }

    /**
     * Returns the number of actors in the list.
     */
    public int size() {
        return this._actors.size();
    }

    /**
     * Returns the actor at the given index.
     *
     * @param index the index of the actor
     * @return the actor (may be null)
     */
    public T get(int index) {
        return this._actors.get(index);
    }

    /**
     * Removes the actor at the given index.
     *
     * @param index the index of the actor
     * @return the actor removed
     */
    public T removeActor(int index) {
        return this._actors.remove(index);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(this._actors).iterator();
    }

    /**
     * Appends an actor to the list.
     *
     * @param actor the actor to add
     */
    public void addActor(T actor) {
        this._actors.add(actor);
    }

    /**
     * Inserts an actor into the list.
     *
     * @param index the index the actor will have
     * @param actor the actor to add
     */
    public void addActor(int index, T actor) {
        this._actors.add(index, actor);
    }

    /**
     * Removes every actor from the list.
     */
    public void removeAllActors() {
        this._actors.clear();
    }

    private final List<T> _actors = new ArrayList<T>();
    private static final long serialVersionUID = 1L;
}
