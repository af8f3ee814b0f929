package concurrent;

import app.executor.BackgroundThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs what it is given one at a time, in the order given, on its own background thread.
 */
public final class SerialExecutor implements Executor {
    public final ExecutorService thread = Executors.newSingleThreadExecutor(new BackgroundThreadFactory());

    @Override
    public final void execute(Runnable runnable) {
        thread.execute(runnable);
    }
}
