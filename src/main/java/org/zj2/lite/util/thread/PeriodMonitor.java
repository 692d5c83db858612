/*
 * Drives a runnable in a loop on its own thread: it runs the runnable, then waits on it, until
 * shutdown clears the flag or interrupts the wait.
 */
package org.zj2.lite.util.thread;

/**
 * 在一个守护线程上周期执行，每次间隔约1秒；在 runnable 对象上 notify 可提前唤醒
 */
public class PeriodMonitor {
    private static final long PAUSE_MILLIS = 1000;

    private final Thread thread;
    private volatile boolean running;

    public PeriodMonitor(Runnable runnable) {
        this.thread = new Thread(() -> {
            while (running) {
                runnable.run();
                try {
                    synchronized (runnable) {
                        runnable.wait(PAUSE_MILLIS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "period-monitor");
        this.thread.setDaemon(true);
    }

    public void start() {
        // Must be set before the thread starts, or the loop would see false and end at once.
        // Thread.start throws if it is called a second time.
        running = true;
        thread.start();
    }

    public void shutdown() {
        running = false;
        // The interrupt cuts a pending wait short and the loop returns. A pass already inside
        // runnable.run completes first.
        thread.interrupt();
    }
}
