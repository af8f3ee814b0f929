package app.io;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Small shared helpers; open so that other classes may build on it.
 */
public class IoUtils {

    /**
     * evaluateJavascript hands back the script's result JSON-encoded, so a page's JSON text arrives
     * as a JSON string. Returns the object inside it, or null when the value is not such a string.
     */
    public static JSONObject parseJson(String value) {
        try {
            return new JSONObject((String) new JSONTokener(value).nextValue());
        } catch (Exception e) {
            return null;
        }
    }
}
