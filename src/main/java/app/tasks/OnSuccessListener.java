package app.tasks;

/**
 * Receives only the result of a task that completed without an exception.
 */
public interface OnSuccessListener {

    void onSuccess(Object result);
}
