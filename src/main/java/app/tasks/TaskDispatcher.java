/*
 * Routes a finished Task to a single listener by posting a DispatchRunnable on an executor. The
 * constructor used fixes kind, and with it which outcomes are posted: completion listeners get
 * every task, failure listeners only tasks without a result, and success listeners only tasks with
 * one. The codes 5, 6 and 7 passed to DispatchRunnable pair with kinds 0, 1 and 2.
 */
package app.tasks;

import concurrent.DispatchRunnable;
import concurrent.SerialExecutor;

import java.util.concurrent.Executor;

public final class TaskDispatcher {
    public final Executor executor;
    public final Object listener;
    public final Object lock;
    // 0: completion listener, 1: failure listener, 2: success listener
    public final int kind;

    public TaskDispatcher(Executor executor, OnCompleteListener listener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public TaskDispatcher(SerialExecutor serialExecutor, OnFailureListener listener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = serialExecutor;
        this.listener = listener;
    }

    public TaskDispatcher(SerialExecutor serialExecutor, OnSuccessListener listener) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = serialExecutor;
        this.listener = listener;
    }

    /**
     * Called with a completed task; it posts at most one runnable and does not wait for it to run.
     */
    public final void dispatch(Task task) {
        switch(kind) {
            case 0:
                synchronized (lock) {
                }

                this.executor.execute(new DispatchRunnable(this, 5, task));
                break;
            case 1:
                // Kind 1 posts nothing when the task completed with a result: it hears failures only.
                if (task.isCompleted()) {
                    return;
                }

                synchronized(this.lock) {
                }

                this.executor.execute(new DispatchRunnable(this, 6, task));
                break;
            // Kind 2 posts only when the task completed with a result.
            default:
                if (task.isCompleted()) {
                    synchronized(this.lock) {
                    }

                    this.executor.execute(new DispatchRunnable(this, 7, task));
                }
        }

    }
}
