package app.util;

public final class UrlUtils {

    /**
     * The base ending in a colon with the port after it, e.g. "http://127.0.0.1:" and 47321 give
     * "http://127.0.0.1:47321".
     */
    public static String withPort(int port, String base) {
        return base + port;
    }
}
