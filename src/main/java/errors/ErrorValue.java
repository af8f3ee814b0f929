package errors;

/**
 * The failure a TaskSource can complete its task with.
 */
public class ErrorValue extends Exception {
    public ErrorValue(String message) {
        super(message);
    }
}
