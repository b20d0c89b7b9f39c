/*
 * Collects test results handed in from any thread and writes them to CSV files from one background
 * thread that runs run(). add() only enqueues. The run loop takes each StatsItem, appends it as a
 * row to "<testID>.csv" and feeds it to three per-test aggregators: overall averages, averages per
 * time slate and averages per thread count. When the loop ends, sync() drains what is still
 * queued, writes one aggregate row block into each aggregator's own file (test ID plus "-avg",
 * "-slate" or "-thread") and flushes, and then every writer is closed.
 */
package cz.quadelia.tools.wmstester;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.grape.commons.ObservableEx;
import org.apache.grape.commons.ObserverEx;

public class StatsWriter implements Runnable {

	Thread runThread;

	/**
	 * Unbounded, so add() never blocks; items added after the run thread has finished are not
	 * written.
	 */
	BlockingQueue<StatsItem> queue;
	HashMap<String, FileWriter> writers;
	HashMap<String, AverageStatsItem> avgStats;
	HashMap<String, TimeSlateStatsItem> slateStats;
	HashMap<String, ThreadSlateStatsItem> threadSlateStats;
	/**
	 * Compared against finish-minus-start spans of items, in the same unit as their timestamps. It
	 * is read only when a test ID's time-slate aggregator is first created, so a change only
	 * affects test IDs seen after it.
	 */
	long slatePeriod = 10000L;

	public StatsWriter() {

		queue = new LinkedBlockingQueue<StatsItem>();
		writers = new HashMap<String, FileWriter>();
		avgStats = new HashMap<String, AverageStatsItem>();
		slateStats = new HashMap<String, TimeSlateStatsItem>();
		threadSlateStats = new HashMap<String, ThreadSlateStatsItem>();
	}

	/**
	 * Closes any writers still open if this object is garbage collected.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();

		this.closeWriters();
	}

	/**
	 * Needs a public constructor taking a single String. On any of the caught reflection failures
	 * it prints the stack trace and returns null, so callers must check for null.
	 */
	public <T extends AbstractStatsItem> T createItem(Class<T> clazz,
			String testID) {
		T result = null;
		try {
			try {
				Constructor<T> c = clazz.getConstructor(new Class[] { String.class });
				result = c.newInstance(new Object[] {testID});
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void add(StatsItem item) {
		queue.add(item);
	}

	/**
	 * Each record ends with a newline. Slate aggregators already end every row with one, so their
	 * blocks carry an extra blank line.
	 */
	private void writeTo(AbstractStatsItem item) throws IOException {
		FileWriter fw = this.getFileWriter(item);
		fw.write(item.toString() + "\n");
	}

	/**
	 * Opens one file per test ID lazily in the working directory, truncating any existing file,
	 * and writes the header of the first item seen with that ID.
	 */
	private FileWriter getFileWriter(AbstractStatsItem item) throws IOException {
		FileWriter result = writers.get(item.getTestID());
		if (result == null) {
			result = new FileWriter(new File(item.getTestID() + ".csv"));
			result.write(item.getHeader() + "\n");

			writers.put(item.getTestID(), result);
		}
		return result;
	}

	/**
	 * Close failures are ignored. Clearing the map means a later write would reopen and truncate
	 * the file.
	 */
	private void closeWriters() {
		for (FileWriter fw : writers.values()) {
			if (fw != null) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException ex) {
				}
			}
		}
		writers.clear();
	}

	/**
	 * Uses poll rather than take, so it drains only what is already queued and never waits.
	 */
	private void sync() throws IOException {
		System.out.println("StatsWriter ==> Start final content synchoronization");
		
		StatsItem item = queue.poll();
		while (item != null) {
			writeTo(item);
			getAverageStatsItem(item.getTestID()).update(null, item);
			getTimeSlateStatsItem(item.getTestID()).update(null, item);
			getThreadSlateStatsItem(item.getTestID()).update(null, item);
			item = queue.poll();
		}

		// Aggregates are written only here, after all items are applied, so each aggregate file
		// holds a single final block.
		Iterator<AverageStatsItem> avgIterator = avgStats.values().iterator();
		while (avgIterator.hasNext()) {
			writeTo(avgIterator.next());
		}

		Iterator<TimeSlateStatsItem> slateIterator = slateStats.values().iterator();
		while (slateIterator.hasNext()) {
			writeTo(slateIterator.next());
		}

		Iterator<ThreadSlateStatsItem> threadSlateIterator = threadSlateStats.values().iterator();
		while (threadSlateIterator.hasNext()) {
			writeTo(threadSlateIterator.next());
		}

		for (FileWriter fw : writers.values()) {
			fw.flush();
		}
		System.out.println("StatsWriter ==> Stop final content synchoronization");
	}

	/**
	 * The loop ends when the thread is interrupted: either take() throws InterruptedException, or
	 * the flag is seen before the next take. The inner finally runs sync even when writeTo or an
	 * aggregator throws. The outer finally closes writers whether sync succeeds or not.
	 */
	public void run() {
		System.out.println("StatsWriter ==> Background thread has been started");
		runThread = Thread.currentThread();
		try {
			try {
				while (!runThread.isInterrupted()) {
					try {
						StatsItem item = queue.take();
						this.writeTo(item);
						this.getAverageStatsItem(item.getTestID()).update(null, item);
						this.getTimeSlateStatsItem(item.getTestID()).update(null, item);
						this.getThreadSlateStatsItem(item.getTestID()).update(null, item);
					} catch (InterruptedException ex) {
						break;
					}
				}
			} finally {
				System.out.println("StatsWriter ==> Background thread has been interupted");
				this.sync();
				System.out.println("StatsWriter ==> Background thread finish");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {

			runThread = null;

			this.closeWriters();
		}
	}

	/**
	 * Each of these three lookups creates its aggregator the first time a test ID appears.
	 */
	private AverageStatsItem getAverageStatsItem(String testID) {
		AverageStatsItem result = avgStats.get(testID);
		if (result == null) {
			result = new AverageStatsItem(testID);
			avgStats.put(testID, result);
		}
		return result;
	}

	private TimeSlateStatsItem getTimeSlateStatsItem(String testID) {
		TimeSlateStatsItem result = this.slateStats.get(testID);
		if (result == null) {
			result = new TimeSlateStatsItem(testID, slatePeriod);
			slateStats.put(testID, result);
		}
		return result;
	}

	private ThreadSlateStatsItem getThreadSlateStatsItem(String testID) {
		ThreadSlateStatsItem result = this.threadSlateStats.get(testID);
		if (result == null) {
			result = new ThreadSlateStatsItem(testID);
			threadSlateStats.put(testID, result);
		}
		return result;
	}

	/**
	 * @return the slatePeriod
	 */
	public long getSlatePeriod() {
		return slatePeriod;
	}

	/**
	 * @param slatePeriod the slatePeriod to set
	 */
	public void setSlatePeriod(long slatePeriod) {
		this.slatePeriod = slatePeriod;
	}

	/**
	 * Combines a stats row with the observer callback, so each aggregator is fed through
	 * update(sender, item).
	 */
	private abstract class AbstractStatsCalculItem extends AbstractStatsItem implements ObserverEx<StatsItem> {

		public AbstractStatsCalculItem(String testID) {
			super(testID);
		}
	}

	private class AverageStatsItem extends AbstractStatsCalculItem {

		private int serviceErrorCount = 0;
		private int ioErrorCount = 0;
		private int okCount = 0;
		private int totalCount = 0;
		private int clientsCount = 0;

		private long sumGetMapResponseTime = 0;
		private long sumGetMapImageResponseTime = 0;

		public AverageStatsItem(String testID) {
			super(testID + "-avg");
		}

		public void update(Object sender, StatsItem item) {
			// A start of 0 or less means no start has been set yet, so the first item always sets
			// it. After that, start keeps the earliest item start and finish keeps the latest item
			// finish.
			if ((item.getStart() < this.getStart()) || (this.getStart() <= 0)) {
				this.setStart(item.getStart());
			}
			if (item.getFinish() > this.getFinish()) {
				this.setFinish(item.getFinish());
			}

			// Each item counts once in the total and is classified by the first matching branch.
			// For example, a response that is OK with an image result of IOError counts as an IO
			// error. Only items with both results OK add to the time sums. Any other combination
			// throws a RuntimeException, which ends the run loop.
			totalCount++;
			this.clientsCount += item.getThreadCount();

			if (item.getMapResponseResult() == OperationResult.IOError) {
				ioErrorCount++;
			} else if (item.getMapResponseResult() == OperationResult.ServiceError) {
				serviceErrorCount++;
			} else if (item.getMapImageResult() == OperationResult.IOError) {
				ioErrorCount++;
			} else if (item.getMapImageResult() == OperationResult.ServiceError) {
				serviceErrorCount++;
			} else if ((item.getMapResponseResult() == OperationResult.OK) && (item.getMapImageResult() == OperationResult.OK)) {
				okCount++;
				sumGetMapResponseTime += item.getGetMapResponseTime();
				sumGetMapImageResponseTime += item.getGetMapImageTime();
			} else {
				throw new RuntimeException("Unexpected operation result: " + item.getMapResponseResult().name());
			}
		}

		public void release(ObservableEx sender) {
		}

		@Override
		public String toString() {
			// Averages use integer division by okCount. For example, sums of 300 and 500 over 2 OK
			// items give 150;250;400. A zero sum leaves its column empty. A nonzero sum implies
			// okCount is at least 1, because sums grow only in the OK branch.
			String result = super.toString() + okCount + ";" + ioErrorCount + ";" + serviceErrorCount + ";" + totalCount + ";";
			// an average whose sum is zero is left empty
			if ((sumGetMapResponseTime == 0) && (sumGetMapImageResponseTime == 0)) {
				result += ";;;";
			} else if (sumGetMapResponseTime == 0) {
				result += ";" + sumGetMapImageResponseTime / okCount + ";" + (sumGetMapImageResponseTime + sumGetMapResponseTime) / okCount + ";";
			} else if (sumGetMapImageResponseTime == 0) {
				result += sumGetMapResponseTime / okCount + ";" + ";" + (sumGetMapImageResponseTime + sumGetMapResponseTime) / okCount + ";";
			} else {
				result += sumGetMapResponseTime / okCount + ";" + sumGetMapImageResponseTime / okCount + ";" + (sumGetMapImageResponseTime + sumGetMapResponseTime) / okCount + ";";
			}
			// Average thread count is integer division. For example, 10 threads summed over 4
			// items gives 2.
			if (this.clientsCount == 0) {
				result += ";";
			} else {
				result += (this.clientsCount / totalCount);
			}
			return result;
		}

		@Override
		public String getHeader() {
			return super.getHeader() + "OK;IOError;ServiceError;Total;AvgGetMap;AvgGetImage;AvgTotal;AvgThreads;";
		}
	}

	private class TimeSlateStatsItem extends AbstractStatsCalculItem {

		private long period;
		private ArrayList<AverageStatsItem> slates = new ArrayList<AverageStatsItem>();
		private AverageStatsItem item;

		public TimeSlateStatsItem(String testID, long period) {
			super(testID + "-slate");
			this.period = period;
			this.item = new AverageStatsItem(testID);
		}

		/**
		 * Once an item finishes more than one period after the current slate's start, that slate
		 * is closed, including the item, and a fresh one begins. For example, with a period of
		 * 10000 and a start of 1000, an item finishing at 11500 gives 10500, so the slate closes.
		 * The slate still open is not in the list, so toString does not include it.
		 */
		public void update(Object sender, StatsItem arg) {
			this.item.update(sender, arg);
			if ((arg.getFinish() - this.item.getStart()) > this.period) {
				this.slates.add(this.item);
				this.item = new AverageStatsItem(arg.getTestID());
			}
		}

		public void release(ObservableEx sender) {
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (AverageStatsItem averageStatsItem : this.slates) {
				// Each row is prefixed with the slate's actual span, from earliest start to latest
				// finish.
				sb.append(averageStatsItem.getFinish() - averageStatsItem.getStart());
				sb.append(";");
				sb.append(averageStatsItem.toString());
				sb.append("\n");
			}
			return sb.toString();
		}

		@Override
		public String getHeader() {
			return "Period;" + this.item.getHeader();
		}
	}

	private class ThreadSlateStatsItem extends AbstractStatsCalculItem {

		private HashMap<Integer, AverageStatsItem> slates = new HashMap<Integer, AverageStatsItem>();

		public ThreadSlateStatsItem(String testID) {
			super(testID + "-thread");
		}

		/**
		 * Killed items are excluded. Others are grouped by the thread count recorded on the item.
		 */
		public void update(Object sender, StatsItem arg) {
			if (!arg.isKilled()) {
				AverageStatsItem item = getAverageStatsItem(arg.getThreadCount());
				item.update(sender, arg);
			}
		}

		/**
		 * Backed by a HashMap, so toString emits rows in hash order, not sorted by thread count.
		 */
		private AverageStatsItem getAverageStatsItem(int threadCount) {
			AverageStatsItem result = null;
			if (slates.containsKey(threadCount)) {
				result = slates.get(threadCount);
			} else {
				result = new AverageStatsItem(this.getTestID());
				slates.put(threadCount, result);
			}
			return result;
		}

		public void release(ObservableEx sender) {
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (AverageStatsItem averageStatsItem : this.slates.values()) {
				sb.append(averageStatsItem.getFinish() - averageStatsItem.getStart());
				sb.append(";");
				sb.append(averageStatsItem.toString());
				sb.append("\n");
			}
			return sb.toString();
		}

		@Override
		public String getHeader() {
			// A throwaway instance supplies the column names, since no slate may exist yet.
			return "Period;" + new AverageStatsItem("").getHeader();
		}
	}
}
