/*
 * Lets the producer side complete its Task once, with a result, an exception or an ErrorValue
 * failure. Each setter marks the task completed and stores the outcome under the task's lock. It
 * then enqueues the task on the task's dispatch queue after releasing that lock.
 */
package app.tasks;

import common.Preconditions;
import errors.ErrorValue;

public final class TaskSource {
    public final Task task = new Task();

    public TaskSource() {

    }

    public final void setResult(Object o) {
        synchronized (task.lock) {
            task.checkNotComplete();
            task.completed = true;
            task.result = o;
        }
        task.dispatchQueue.enqueue(task);
    }

    // Does nothing when the task has already completed.
    public final void setException(Exception e) {
        Preconditions.checkNotNull(e, "Exception must not be null");
        synchronized (task.lock) {
            if (task.completed) {
                return;
            }
            task.completed = true;
            task.exception = e;
        }
        task.dispatchQueue.enqueue(task);
    }

    public final void setFailure (ErrorValue e) {
        synchronized (task.lock) {
            task.checkNotComplete();
            task.completed = true;
            task.exception = e;
        }
        task.dispatchQueue.enqueue(task);
    }
}
