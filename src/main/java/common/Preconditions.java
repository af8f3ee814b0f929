package common;

public final class Preconditions {

    /**
     * Returns value, or throws NullPointerException with message when it is null.
     */
    public static Object checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
