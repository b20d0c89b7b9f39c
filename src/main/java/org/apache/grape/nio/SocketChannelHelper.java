/*
 * Holds a SocketChannel and the SelectionKey from its latest registration, so that the same helper
 * can later cancel it.
 */
package org.apache.grape.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Wraps a SocketChannel for its registration with a selector runner.
 */
public class SocketChannelHelper {

	private final SocketChannel channel;
	private SelectionKey key;

	public SocketChannelHelper(SocketChannel channel) {
		this.channel = channel;
	}

	public void register(Selector selector, int interestOps, Object attachment) throws IOException {
		// A selector accepts only non-blocking channels.
		channel.configureBlocking(false);
		key = channel.register(selector, interestOps, attachment);
	}

	public void unregister() {
		// Before any register call there is no key, and this does nothing.
		if (key != null) {
			key.cancel();
		}
	}
}
