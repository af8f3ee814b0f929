package app.text;

public final class Strings {

    /**
     * The first max characters of text, or all of it when it is shorter.
     */
    public static String truncate(int max, String text) {
        return text.length() <= max ? text : text.substring(0, max);
    }
}
