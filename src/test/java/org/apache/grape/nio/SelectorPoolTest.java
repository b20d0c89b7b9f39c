/*
 * Drives SelectorPool and SelectorRunner with real loopback socket pairs. The accepted side of a
 * connection is registered for reads, the client side writes, and a queue collects what the read
 * handler gets. await polls up to 100 times at 50 ms intervals, about five seconds, until a runner
 * is running with the expected key count, since a runner changes state on its own thread. Each
 * test closes its sockets through try-with-resources.
 */
package org.apache.grape.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SelectorPoolTest {

    private static void await(SelectorRunner runner, int keys) throws InterruptedException {
        // A timeout does not fail here; the loop just stops, and the assertions that follow report
        // the problem.
        for (int i = 0; i < 100 && !(runner.isRunning() && runner.selectionKeyCount() == keys); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void runnersDispatchReadsUntilUnregisteredAndShutDown() throws Exception {
        // Two runners at normal thread priority.
        SelectorPool pool = new SelectorPool(2, Thread.NORM_PRIORITY);
        SelectorRunner[] runners = pool.getSelectorRunners();
        assertEquals(2, runners.length);
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
                SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
            SocketChannel accepted = server.accept();
            BlockingQueue<String> reads = new LinkedBlockingQueue<String>();
            // Reads at most 64 bytes per event and queues exactly the bytes read.
            IReadEventHandler handler = sk -> {
                ByteBuffer buffer = ByteBuffer.allocate(64);
                try {
                    ((SocketChannel) sk.channel()).read(buffer);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                reads.add(new String(buffer.array(), 0, buffer.position()));
            };
            SelectorRunner runner = pool.getSelectorRunner();
            // Waits until the runner is running before registering with it.
            await(runner, 0);
            SocketChannelHelper helper = new SocketChannelHelper(accepted);
            runner.register(helper, SelectionKey.OP_READ, handler);
            client.write(ByteBuffer.wrap("ping".getBytes()));
            assertEquals("ping", reads.poll(5, TimeUnit.SECONDS));
            assertEquals(1, runner.selectionKeyCount());
            // With two runners, the next request returns the other one.
            assertNotSame(runner, pool.getSelectorRunner());

            runner.unregister(helper);
            // Once the key count is back to 0, the "pong" write must not reach the handler within
            // 300 ms.
            await(runner, 0);
            client.write(ByteBuffer.wrap("pong".getBytes()));
            assertNull(reads.poll(300, TimeUnit.MILLISECONDS));

            // After shutdown every runner reports it, and selectionKeyCount throws
            // ClosedSelectorException because the selector is closed.
            pool.shutdown();
            for (SelectorRunner r : runners) {
                assertTrue(r.isShutdown());
                try {
                    r.selectionKeyCount();
                    fail();
                } catch (ClosedSelectorException ex) {
                }
            }
        }
    }

    @Test
    public void closingAKeyWithoutACloseHandlerReadsNothing() throws Exception {
        SelectorRunner runner = new SelectorRunner();
        // A standalone runner needs its own thread to run its loop.
        new Thread(runner).start();
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
                SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
            BlockingQueue<SelectionKey> reads = new LinkedBlockingQueue<SelectionKey>();
            // The handler only queues the key, and the client never writes, so there is nothing to
            // read.
            runner.register(new SocketChannelHelper(server.accept()), SelectionKey.OP_READ, (IReadEventHandler) reads::add);
            await(runner, 1);
            // Shutting down with one key still registered must not call the read handler.
            runner.shutdown();
            assertTrue(reads.isEmpty());
        }
    }
}
