/*
 * Callback for close events, given the affected channel's selection key.
 */
package org.apache.grape.nio;

import java.nio.channels.SelectionKey;

public interface ICloseEventHandler {
    void onClose(SelectionKey sk);
}
