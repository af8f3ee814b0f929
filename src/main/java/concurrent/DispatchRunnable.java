/*
 * Delivers one completed task to one dispatcher's listener, casting the listener by code: 5 gets
 * the task, 6 gets the task's exception, and any other code gets the result. Holding the
 * dispatcher's lock during the call keeps that dispatcher's listener calls from overlapping.
 */
package concurrent;

import app.tasks.OnCompleteListener;
import app.tasks.OnFailureListener;
import app.tasks.OnSuccessListener;
import app.tasks.Task;
import app.tasks.TaskDispatcher;

/**
 * Calls a dispatcher's listener on its executor: code 5 with the task, 6 with its exception, 7
 * with its result.
 */
public final class DispatchRunnable implements Runnable {
    public final TaskDispatcher dispatcher;
    public final int code;
    public final Task task;

    public DispatchRunnable(TaskDispatcher dispatcher, int code, Task task) {
        this.dispatcher = dispatcher;
        this.code = code;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (dispatcher.lock) {
            switch (code) {
                case 5:
                    ((OnCompleteListener) dispatcher.listener).onComplete(task);
                    break;
                case 6:
                    ((OnFailureListener) dispatcher.listener).onFailure(task.exception);
                    break;
                // Any code other than 5 or 6 lands here, not just 7.
                default:
                    ((OnSuccessListener) dispatcher.listener).onSuccess(task.result);
                    break;
            }
        }
    }
}
