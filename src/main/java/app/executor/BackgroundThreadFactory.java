/*
 * Numbers each thread it makes from one shared counter starting at 1, and marks each thread as a
 * daemon so the JVM can exit while they still run.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named app-background-1, app-background-2 and so on.
 */
public final class BackgroundThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "app-background-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
