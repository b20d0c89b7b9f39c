/*
 * Drives a group of SingleThreadTester threads as one load test. run starts the clients one by one
 * with delay milliseconds between starts, then checks once a second until total milliseconds pass,
 * the driver is interrupted, or no client is alive. It then kills all clients and waits for them.
 * killAll can also be called from another thread, where it interrupts the driver through the
 * thread field.
 */
package cz.quadelia.tools.wmstester;

import java.util.ArrayList;

class MultiThreadTester<T extends SingleThreadTester> extends Thread {

    private long delay;
    private long total;
    
    ArrayList<T> list = new ArrayList<T>();
    /**
     * Set at the start of run and cleared by killAll or by run's finally block. startAll stops
     * starting clients once it is null.
     */
    private Thread thread;

    MultiThreadTester(long delay, long total) {
        this.delay = delay;
        this.total = total;
    }      

    void addThread(T thread) {
        // Appends '-mt' to the runner's test ID, so adding the same runner twice appends it twice.
        thread.getRunner().setTestID(thread.getRunner().getTestID() + "-mt");
        list.add(thread);
    }        

    @Override
    public void run() {        
        this.thread = Thread.currentThread();

        try {
            long startTime = System.currentTimeMillis();                    

            startAll();                        

            System.out.println("\nAll threads are started");

            // Example: a total of 300000 ends the loop after about 300 one-second sleeps unless
            // every client finishes earlier.
            while (!isInterrupted() && (System.currentTimeMillis() - startTime < total) && isAnyThreadLiving()) {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }       

            System.out.println(
                    "isInterrupted(): " + isInterrupted());                  
                    
            System.out.println(
                    "(System.currentTimeMillis() - startTime < total): " + (System.currentTimeMillis() - startTime < total));            

            System.out.println(
                    "isAnyThreadLiving(): " + isAnyThreadLiving());                  
                    

        } finally {
            killAll();
            thread = null;            
        }
    }

    public void killAll() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        for (T t : list) {
            t.kill();
        }              

        waitForThreads();
    }

    private boolean isAnyThreadLiving() {
        boolean stillLiving = false;

        for(Thread t : list) {
            if (t.isAlive()) {
                stillLiving = true;
                break;
            }           
        }

        return stillLiving;
    }

    private void waitForThreads() {
        // Interrupts are swallowed and polling goes on, so this returns only once every client
        // thread has ended.
        while (isAnyThreadLiving()) {
            try {
                sleep(1000);
            } catch (InterruptedException ex) {                
            }
        }       
    }        

    private void startAll() {

        for (T t : list) {
            if (thread == null || Thread.currentThread().isInterrupted()) {
                break;
            }
            t.start();
            try {
                sleep(delay);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the check at the top of the loop stops any
                // further starts.
                Thread.currentThread().interrupt();
            }            
        }
    }

    
}
