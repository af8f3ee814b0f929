/*
 * Callback given the exception of a task that ended without a result.
 */
package app.tasks;

public interface OnFailureListener {

    void onFailure(Exception exception);
}
