/*
 * Keeps one process-wide instance, created lazily with double-checked locking on the volatile
 * field, whose executor is a fixed pool of four threads made by BackgroundThreadFactory.
 */
package app.executor;

import app.io.IoUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutors extends IoUtils {
    public static volatile AppExecutors instance;
    public final Object lock;
    public final ExecutorService executor;

    // Kind 1 builds the default executor; any other kind wraps a default one and shares its executor.
    public AppExecutors(int kind) {
        if (kind == 1) {
            lock = new Object();
            executor = Executors.newFixedThreadPool(4, new BackgroundThreadFactory());
        } else {
            lock = new AppExecutors(1);
            executor = ((AppExecutors) lock).executor;
        }
    }

    public static AppExecutors getInstance() {
        if (instance != null)
            return instance;
        // The second null check inside the lock stops two racing threads from each building an
        // instance and its thread pool.
        synchronized (AppExecutors.class) {
            if (instance == null) {
                // Kind 0 builds a kind 1 instance internally, so the singleton's executor is that
                // inner pool.
                instance = new AppExecutors(0);
            }
        }
        return instance;
    }
}
