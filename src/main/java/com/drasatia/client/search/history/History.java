package com.drasatia.client.search.history;

import javax.swing.event.ChangeListener;

/**
 * History is a simple interface used to store states.
 */
public interface History<E>
{
    /**
     * Add an element to the History instance.
     */
    void add(E pItem);

    /**
     * Get the previous element.
     */
    E previous();

    /**
     * Get the next element.
     */
    E next();

    /**
     * Does this History have a next element?
     */
    boolean hasNext();

    /**
     * Does this History have a previous element?
     */
    boolean hasPrevious();

    /**
     * Get current size.
     */
    int getSize();

    /**
     * Get the current element.
     * 
     * @return The current element or <code>null</code> if the History is empty.
     */
    E current();

    /**
     * Register an instance of {@link ChangeListener} that is to be notified
     * (via {@link ChangeListener#stateChanged(javax.swing.event.ChangeEvent)})
     * when the current element changes.
     */
    void addChangeListener(ChangeListener pChangeListener);

    /**
     * Remove an instance of {@link ChangeListener} that should no longer be
     * notified when the current element changes.
     */
    void removeChangeListener(ChangeListener pChangeListener);

}
