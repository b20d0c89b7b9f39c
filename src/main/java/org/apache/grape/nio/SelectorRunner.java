/*
 * Routes each selected key to a handler interface taken from its attachment: an invalid key goes
 * to onClose, a writable key to onWrite (ahead of read), and a readable key to onRead. Handler
 * errors are logged so the loop goes on. A null attachment throws before the try, which ends the
 * run loop.
 */
package org.apache.grape.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;

import org.apache.grape.commons.SystemUtils;
import org.apache.log4j.Logger;

public class SelectorRunner extends AbstractSelectorRunner{

	private static final Logger logger = Logger.getLogger(SelectorRunner.class);

	public SelectorRunner() throws IOException{
		this(Thread.NORM_PRIORITY);
	}
	
	public SelectorRunner(int priority) throws IOException{
		super();
		setThreadPriority(priority);
	}

	@Override
	protected void dispatch(SelectionKey sk) {
		Object attachment = sk.attachment();
		if (attachment == null) throw new RuntimeException("Attachment cannot be null");
		
		try{
			if (!sk.isValid()) {
				SystemUtils.typeCast(ICloseEventHandler.class, attachment).onClose(sk);
			} else if (sk.isWritable()) {
				SystemUtils.typeCast(IWriteEventHandler.class, attachment).onWrite(sk);
			} else if (sk.isReadable()) {
				SystemUtils.typeCast(IReadEventHandler.class, attachment).onRead(sk);
			} else {
				/* programming /configuration error  */
				throw new RuntimeException("Unexpected selection key operation");
			}
		} catch (Exception ex){
			logger.error(ex.getMessage(), ex);
		}
	}
}
