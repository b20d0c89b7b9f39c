/*
 * Runs one NIO selector loop on the thread that calls run. Other threads queue channel
 * registrations and unregistrations, then wake the selector so the loop applies them. The loop
 * applies unregistrations before select and registrations after it, then hands each selected key
 * to the subclass's dispatch. The loop holds lock for its whole run. shutdown sets the flag, wakes
 * the selector, then blocks on lock until the loop has closed every channel and the selector.
 */
package org.apache.grape.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class AbstractSelectorRunner implements Runnable {

	private static final Logger logger = Logger.getLogger(AbstractSelectorRunner.class);
	private static final int DEFAULT_SELECT_TIMEOUT = 30*1000; // 30 sec
	
	/**
	 * SocketChannel to Selector temporary storage.
	 */
	private final Vector<RegistrationRecord> pendingRegistration = new Vector<RegistrationRecord>();
	
	/**
	 * Helpers queued by unregister; the loop applies them before its next select.
	 */
	private final Vector<SocketChannelHelper> pendingUnRegistration = new Vector<SocketChannelHelper>();

	private int threadPriority = Thread.NORM_PRIORITY;
	
	private int selectTimeout = DEFAULT_SELECT_TIMEOUT;
	
	/**
	 * Volatile because it is set by callers of shutdown and read by the loop thread.
	 */
	private volatile boolean shutdowning = false;
	
	private final Selector selector;
	
	private Thread thread;
	
	/**
	 * Held by run for its whole life; shutdown waits on it to know the loop has ended.
	 */
	private Object lock = new Object();

	public AbstractSelectorRunner() throws IOException
    {
        selector = Selector.open();
    }

	protected void beforeSelect(){}
	
	/**
	 * Dispatch a selected key
	 * @param k Key to be dispatched
	 */
	protected abstract void dispatch(SelectionKey k);

	protected void afterSelect(){}
	
	/**
	 * If run is not active the lock is free and this returns at once; when called from the
	 * selector thread the lock is reentrant, so it returns before the loop exits.
	 */
	public void shutdown(){
	    if (logger.isDebugEnabled()){logger.debug("begin"); } 
	    
		shutdowning = true; // request for shutdown
		
		if(selector.isOpen()) {
			selector.wakeup();
		}
		
		// wait for selector loop end
		synchronized(lock){
			if (logger.isDebugEnabled()){logger.debug(""); }
		}

		if (logger.isDebugEnabled()){logger.debug("end"); } 
	}

    /**
     * Closes every channel and dispatches its key once more so the subclass sees it cancelled;
     * each key's failure is logged so the rest still close, and the selector is closed in all
     * cases.
     */
    private void close(){
		try{
			if (selector.isOpen()){
				Set<SelectionKey> keys = selector.keys();
				for (SelectionKey sk : keys) { 
					try {
						sk.channel().close();
						dispatch(sk);
					} catch (Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}                    
			}
		} finally {
            try{ selector.close(); } catch (IOException ex){}
		}
    }

    /**
     * The record is only queued here and registered on the selector thread; wakeup makes a blocked
     * select return so doRegistration runs without waiting for the timeout.
     */
    public void register(SocketChannelHelper sc,
                         int interestOps,
                         Object attachment)
    {
        if (shutdowning)
            throw new RuntimeException("Selector is going down");
        
        synchronized (this) {
            pendingRegistration.add(new RegistrationRecord(sc, interestOps, attachment));
        }
        selector.wakeup();
    }

    public void unregister(SocketChannelHelper sch) {
        if (shutdowning)
            throw new RuntimeException("Selector is going down");
        
        synchronized (this) {
            pendingUnRegistration.add(sch);
        }
        selector.wakeup();
    }
    
    public void run(){
	    if (logger.isDebugEnabled()){logger.debug("START ==> Selector Thread: threadPriority=" + threadPriority); }
	    Thread.currentThread().setPriority(threadPriority);
	    
		// Clears any earlier shutdown request, so the runner can be started again after shutdown.
		synchronized (lock){
			shutdowning = false;
			thread = Thread.currentThread();
			
			Set<SelectionKey> keys = null;
			SelectionKey key = null;
			try {
				// Thread.interrupted also clears the interrupt flag; any exception ends the loop
				// and goes to close.
				while (!Thread.interrupted() && !shutdowning) {
				    beforeSelect();
					
					if (!pendingUnRegistration.isEmpty()) {doUnregistration();}
					
					// Returns at least every selectTimeout ms, so the shutdown flag is checked
					// again even without a wakeup.
					selector.select(selectTimeout);
					
					// Registration waits while unregistrations are pending; the queue is kept and
					// tried again on the next iteration.
					if (!pendingRegistration.isEmpty() && !doRegistration()) 
					    {logger.warn("go back to unregistration");}
					
					afterSelect();
					
					keys = selector.selectedKeys();
					Iterator<SelectionKey> i = keys.iterator();
					while (i.hasNext()) {
						key = i.next();
						// Removed before dispatch so the key is not seen again unless the next
						// select selects it once more.
						i.remove();
						dispatch(key);
					}
				}
			} catch (Exception ex){
			    logger.fatal(ex.getMessage(), ex);
			} finally {
				close();
				thread = null;
				logger.fatal("FINISH ==> Selector Thread: threadPriority=" + threadPriority);
				if (logger.isDebugEnabled()){logger.debug("FINISH ==> Selector Thread: threadPriority=" + threadPriority);}
			}
		}
	}
	
    /**
     * Returns false, and registers nothing, while any unregistration is pending.
     */
    private boolean doRegistration() throws ClosedChannelException, IOException 
    {
        boolean result = false;
        
        if (pendingUnRegistration.isEmpty())
        {
            result = true;
            // Register the pending registrations
            if (pendingRegistration.size()>0)
            synchronized (this) {
                for (RegistrationRecord rr : pendingRegistration) {
                    rr.sch.register(selector, rr.interestOps, rr.attachment);
                }
                pendingRegistration.clear();
            }
        }
        
        return result;
    }

    private  synchronized void doUnregistration(){
        if (pendingUnRegistration.size()>0)
        synchronized (this) {
            for (SocketChannelHelper sch : pendingUnRegistration) {
                sch.unregister();
            }
            pendingUnRegistration.clear();
        }
    }
    
    protected Selector getSelector(){
    	return this.selector;
    }
    
    /* Accessors */
    public boolean isShutdown(){
    	return shutdowning;
    }
    
    public boolean isRunning() { return thread != null; }
    
    public int getThreadPriority() {
    	// While running, this reports the live thread's priority; otherwise the stored value used
    	// at the next run.
    	if (thread == null) return threadPriority;
    	return thread.getPriority();
    }
    
    public void setThreadPriority(int priority){
    	this.threadPriority = priority;
    	if (this.thread != null) this.thread.setPriority(priority);
    }
    
    public int getSelectTimeout() { return selectTimeout; }
    
    /**
     * Milliseconds; per Selector.select, 0 means block until a wakeup or a ready key.
     */
    public void setSelectTimeout(int selectTimeout)
    {this.selectTimeout = selectTimeout;}
    
    public int selectionKeyCount(){return this.selector.keys().size();}
    

    /* Helper */

    private class RegistrationRecord
    {
        public SocketChannelHelper sch;
        public Object attachment;
        public int interestOps;
        
        public RegistrationRecord(SocketChannelHelper sch,
                                  int interestOps,
                                  Object attachment)
        {
            this.sch = sch;
            this.attachment = attachment;
            this.interestOps = interestOps;
        }
    }
}
