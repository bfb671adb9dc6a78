/*
 * Keeps an ordered list of items plus a cursor, the way a browser keeps back and forward pages.
 * Adding an item drops everything after the cursor and then appends the new item. previous and
 * next move the cursor one step. Every add or move notifies the registered ChangeListeners through
 * fireEvent.
 */
package com.drasatia.client.search.history;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * {@link DefaultHistory} is a simple implementation of the {@link History}
 * interface. It is supposed to be used whenever you need a History but you're
 * not interested in e.g. synchronizing access.
 * 
 * @see com.drasatia.client.search.history.History
 */
public class DefaultHistory<E> implements History<E>
{
    protected final EventListenerList mChangeListenerList = new EventListenerList();
    List<E> mHistory;
    /**
     * -1 means the history is empty; otherwise this is a valid index into mHistory.
     */
    int mCurrentIndex = -1;

    public DefaultHistory()
    {
        mHistory = new ArrayList<E>();
    }

    public void add(E pItem)
    {
        if (mCurrentIndex < 0)
        {
            mHistory.add(pItem);
            mCurrentIndex = 0;
        }
        else
        {
            // Example: with a, b, c and the cursor at 0, adding d keeps only a, giving a, d with
            // the cursor at 1. Copying into a new list detaches it from the subList view.
            mHistory = new ArrayList<E>(mHistory.subList(0, mCurrentIndex + 1));
            mHistory.add(pItem);
            mCurrentIndex++;
        }
        fireEvent();
    }

    public E previous()
    {
        if (!hasPrevious())
        {
            throw new IllegalStateException("History has no previous element");
        }
        E historyElement = mHistory.get(--mCurrentIndex);
        fireEvent();
        return historyElement;
    }

    public E next()
    {
        if (!hasNext())
        {
            throw new IllegalStateException("History has no next element");
        }
        E historyElement = mHistory.get(++mCurrentIndex);
        fireEvent();
        return historyElement;

    }

    public boolean hasNext()
    {
        return mCurrentIndex + 1 < getSize();
    }

    public boolean hasPrevious()
    {
        // False at cursor 0 and when empty (-1), so previous never reads below index 0.
        return mCurrentIndex - 1 >= 0;
    }

    public int getSize()
    {
        return mHistory.size();
    }

    public E current()
    {
        return mCurrentIndex < 0 ? null : mHistory.get(mCurrentIndex);
    }

    public void addChangeListener(ChangeListener pChangeListener)
    {
        mChangeListenerList.add(ChangeListener.class, pChangeListener);
    }

    public void removeChangeListener(ChangeListener pChangeListener)
    {
        mChangeListenerList.remove(ChangeListener.class, pChangeListener);
    }

    private void fireEvent()
    {
        Object[] listeners = mChangeListenerList.getListenerList();
        ChangeEvent event = null;
        // EventListenerList stores alternating class and listener entries, so stepping back by two
        // visits the newest listener first. The event is only created once a matching listener is
        // found.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {
                if (event == null)
                {
                    event = new ChangeEvent(this);
                }
                ((ChangeListener)listeners[i + 1]).stateChanged(event);
            }
        }
    }

}
