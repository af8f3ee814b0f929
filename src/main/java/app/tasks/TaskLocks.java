/*
 * Shares one static SerialExecutor with its subclasses; it holds no instance state.
 */
package app.tasks;

import concurrent.SerialExecutor;

public abstract class TaskLocks {
    public static final SerialExecutor executor = new SerialExecutor();

    public TaskLocks() {

    }
}
