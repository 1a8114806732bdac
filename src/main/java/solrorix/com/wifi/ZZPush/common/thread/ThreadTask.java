/*
 * Starts each submitted Runnable on its own new daemon thread at the given priority, through one
 * shared instance; no pool or queue is kept.
 */
package solrorix.com.wifi.ZZPush.common.thread;

/**
 * 网络线程
 */
public class ThreadTask {
    private static final ThreadTask instance = new ThreadTask();

    public static ThreadTask getInstance() {
        return instance;
    }

    public void executorNetThread(Runnable runnable, int priority) {
        Thread thread = new Thread(runnable);
        thread.setPriority(priority);
        thread.setDaemon(true);
        thread.start();
    }
}
