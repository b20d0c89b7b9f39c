/*
 * Callback for write events, given the ready channel's selection key.
 */
package org.apache.grape.nio;

import java.nio.channels.SelectionKey;

public interface IWriteEventHandler {
    void onWrite(SelectionKey sk);
}
