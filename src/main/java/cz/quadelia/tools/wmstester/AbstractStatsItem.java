/*
 * Holds the common fields of one measured test run (test ID, the name of the thread that created
 * it, a thread count, start and finish times in milliseconds and a killed flag) and renders them
 * as one semicolon-separated row. The column order of that row matches getHeader. clone is
 * Object's field-by-field copy, so a copy keeps every value of the original, including its thread
 * name.
 */
package cz.quadelia.tools.wmstester;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractStatsItem implements Cloneable {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Marks a time that was never set. The constructor puts it in start and finish, and toString
     * still formats it as a date, one millisecond before the epoch, rather than leaving the column
     * empty.
     */
    public static final long DEFAULT_TIME = -1;

    private String testID;
    private String threadID;    
    private int threadCount;
    
    private long start;
    private long finish;    
    private boolean killed;
    
    public AbstractStatsItem(String testID) {        
        // Records the thread that constructs the item, not any thread that later uses or clones
        // it.
        this.threadID = Thread.currentThread().getName();
        this.start = DEFAULT_TIME;
        this.finish = DEFAULT_TIME;        
        // -1 stands for a thread count that setThreadCount has not yet filled in.
        this.threadCount = -1;
        this.testID = testID;        
    }
    
    @Override
    public String toString() {
        // The field order here must stay in step with the column names in getHeader, or rows and
        // header will not line up.
        return getTestID() + ";" +
                  getThreadID() + ";"+                  
                  isKilled() + ";" +
                  getThreadCount() + ";" +
                  getDateAsString(getStart()) + ";" +
                  getDateAsString(getFinish())+";";
    }
    
    public String getHeader() {
        return "TestID;ThreadID;Killed;ThreadCount;Start;Finish;";
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }  
    
    
    String getDateAsString(long date) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe, so
        // one shared instance must not be used from several threads.
        DateFormat df = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        return df.format(new Date(date));
    }    

    /**
     * @return the threadID
     */
    public String getThreadID() {
        return threadID;
    }    

    /**
     * @return the testID
     */
    public String getTestID() {
        return testID;
    }    

    /**
     * @return the start
     */
    public long getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * @return the finish
     */
    public long getFinish() {
        return finish;
    }

    /**
     * @param finish the finish to set
     */
    public void setFinish(long finish) {
        this.finish = finish;
    }

    /**
     * @return the threadCount
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * @param threadCount the threadCount to set
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * @return the killed
     */
    public boolean isKilled() {
        return killed;
    }

    /**
     * @param killed the killed to set
     */
    public void setKilled(boolean killed) {
        this.killed = killed;
    }
   
}
