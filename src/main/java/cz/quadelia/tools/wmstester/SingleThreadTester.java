/*
 * Runs an AbstractWmsTester on its own Thread, so several testers can work in parallel: run()
 * hands control to the tester's run, kill() forwards to the tester's kill, and getRunner exposes
 * the wrapped tester to callers in this package.
 */
package cz.quadelia.tools.wmstester;

import cz.quadelia.tools.wmstester.tests.AbstractWmsTester;

class SingleThreadTester<T extends AbstractWmsTester> extends Thread {

    private static final Object lock = new Object();

    private T runner;

    public SingleThreadTester(T runner) {
        this.runner = runner;
    }

    public SingleThreadTester(T runner, long totalTime) {
        this(runner);
    }

    @Override
    public void run() {                
        runner.run();                
    }

    T getRunner() {
        return runner;
    }   

    public void kill(){
        runner.kill();        
    }    
}
