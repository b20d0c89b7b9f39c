/*
 * Builds a fixed set of SelectorRunner tasks at construction and starts each one on its own thread
 * of a pool sized to match. Callers obtain the runner currently holding the fewest selection keys,
 * which spreads channels across runners. The runner list is shared by construction, lookup and
 * shutdown, and shutdown stops every runner before the executor.
 */
package org.apache.grape.nio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SelectorPool {

	private static final Logger logger = Logger.getLogger(SelectorPool.class);

	private static final int DEFAULT_THREAD_POOL_CORE_SIZE = 40;
	private static final int DEFAULT_THREAD_POOL_MAX_SIZE = 40;

	private final ThreadPoolExecutor exec;
	private final ArrayList<SelectorRunner> selectorRunners = new ArrayList<SelectorRunner>();
	
	private int corePoolSize;
	private int maxPoolSize;
	
	public SelectorPool() throws IOException{
		this(DEFAULT_THREAD_POOL_CORE_SIZE, Thread.NORM_PRIORITY);
	}
	
	public SelectorPool(int priority) throws IOException{
		this(DEFAULT_THREAD_POOL_CORE_SIZE, priority);
	}
	
	/**
	 * Maximum size is set equal to the core size, so the pool never grows past one thread per
	 * runner.
	 */
	public SelectorPool(int corePoolSize, int priority) throws IOException{
		this.corePoolSize = corePoolSize;
		this.maxPoolSize = corePoolSize;
		exec = initThreadPool(selectorRunners, this.corePoolSize, this.maxPoolSize, priority);
	}
	
	/**
	 * Runners are stopped first, then the executor; its shutdown lets tasks that are already
	 * running finish.
	 */
	public void shutdown(){
		logger.fatal("Method is not tested!!!");
		for (SelectorRunner sr : selectorRunners){
			sr.shutdown();
		}
		try{
			exec.shutdown();
		}catch(Exception ex){}
	}
	
	/**
	 * A SynchronousQueue holds no tasks, so while the pool is below core size each execute starts
	 * a new thread; any surplus task would run on the caller through CallerRunsPolicy.
	 */
	protected ThreadPoolExecutor initThreadPool(ArrayList<SelectorRunner> list, int coreSize, int maxSize, int priority) throws IOException{
		ThreadPoolExecutor result = new ThreadPoolExecutor(coreSize, maxSize, Long.MAX_VALUE, TimeUnit.NANOSECONDS,
				new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());

		SelectorRunner sr;
		for (int i=0; i<coreSize; i++){
			sr = new SelectorRunner(priority); 
			list.add(sr);
			result.execute(sr);
		}
		return result;
	}
	
	/**
	 * Scans linearly for the runner with the fewest selection keys, and ties keep the earlier
	 * runner: for example, counts 3, 1, 1 pick the second. Returns null when there are no runners.
	 */
	public SelectorRunner getSelectorRunner() throws IOException {
		
		SelectorRunner result = null;
		for (SelectorRunner sr : selectorRunners){
			if (result == null || result.selectionKeyCount() > sr.selectionKeyCount()){
				result = sr;
			}
		}
		return result;
	}

	public SelectorRunner[] getSelectorRunners(){
		return selectorRunners.toArray(new SelectorRunner[selectorRunners.size()]);
	}
	
}
