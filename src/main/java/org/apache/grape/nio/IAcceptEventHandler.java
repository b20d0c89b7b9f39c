/*
 * Callback given the selector and a newly accepted socket channel.
 */
package org.apache.grape.nio;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public interface IAcceptEventHandler {
	void onAccept(Selector selector, SocketChannel sc);	
}
