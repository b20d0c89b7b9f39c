package org.apache.grape.commons;

/**
 * Observer interface extension.
 * @param <T> type of the argument passed to update.
 */
public interface ObserverEx<T> {
    void update(Object observable, T arg);
    void release(ObservableEx observable);
}
