/*
 * Callback for read events, given the ready channel's selection key.
 */
package org.apache.grape.nio;

import java.nio.channels.SelectionKey;

public interface IReadEventHandler {
	void onRead(SelectionKey sk);
}
