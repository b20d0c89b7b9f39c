/*
 * Holds a list of observers and calls update on every one of them, but only while the changed flag
 * is set. The flag is not reset by notifying. Removing an observer calls its release callback with
 * this observable.
 */
package org.apache.grape.commons;

import java.util.Vector;

/**
 * Extension of observable.
 */
public class ObservableEx<T extends ObserverEx> {

    private Vector<T> observers = new Vector<T>();
        
    private volatile boolean changed = false;

    /**
     * Walking backwards means each removal shifts only elements already handled, so every observer
     * gets its release call.
     */
    synchronized public void clear() {
        // walk backwards so removals don't skip observers
        for (int i = count() - 1; i >= 0; i--) {
            removeObserver(get(i));
        }
        observers.clear();
    }

    public int count() {
        return observers.size();
    }

    synchronized public void addObserver(T o) {
        observers.add(o);
    }

    synchronized public boolean removeObserver(T o) {
        boolean result = observers.remove(o);
        if (result) {
            o.release(this);
        }
        return result;
    }

    synchronized public void notifyObservers() {
        notifyObservers(null);
    }

    synchronized public void notifyObservers(Object arg) {
        if (changed) {
            // Iterating a copy lets an observer add or remove observers from inside update without
            // disturbing this loop.
            for (T o : new Vector<T>(observers)) {
                o.update(this, arg);
            }
        }
    }

    public void setChanged(boolean value) {
        changed = value;
    }

    public boolean isChanged() {
        return changed;
    }

    synchronized public T get(int index) {
        return observers.get(index);
    }
}
