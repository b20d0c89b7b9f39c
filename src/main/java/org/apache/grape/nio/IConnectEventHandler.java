/*
 * Callback for connect events, given the channel's selection key.
 */
package org.apache.grape.nio;

import java.nio.channels.SelectionKey;

public interface IConnectEventHandler {
    void onConnect(SelectionKey sk);	
}
