package app.tasks;

/**
 * The outcome of work that a TaskSource completes once; its listeners' dispatchers wait in
 * dispatchQueue.
 */
public final class Task {
    public final Object lock = new Object();
    public final DispatchQueue dispatchQueue = new DispatchQueue();
    public boolean completed;
    public Object result;
    public Exception exception;

    /**
     * A task completes once: a second result is refused.
     */
    public final void checkNotComplete() {
        if (completed) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /**
     * True once the task has completed with a result, false while it runs or after a failure.
     */
    public final boolean isCompleted() {
        synchronized (lock) {
            return completed && exception == null;
        }
    }
}
