package app.tasks;

import java.util.ArrayList;

/**
 * The dispatchers of a task's listeners; enqueue hands the completed task to each of them.
 */
public final class DispatchQueue {
    public final ArrayList<TaskDispatcher> dispatchers = new ArrayList<>();

    public final void add(TaskDispatcher dispatcher) {
        synchronized (dispatchers) {
            dispatchers.add(dispatcher);
        }
    }

    public final void enqueue(Task task) {
        ArrayList<TaskDispatcher> registered;
        synchronized (dispatchers) {
            registered = new ArrayList<>(dispatchers);
        }
        for (TaskDispatcher dispatcher : registered) {
            dispatcher.dispatch(task);
        }
    }
}
