/*
 * Callback given the finished Task, whatever its outcome.
 */
package app.tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
