package app.text;

import java.util.regex.Pattern;

/**
 * Tells a bot-check page by its title or its first text.
 */
public final class PatternHolder {
    public final Pattern pattern = Pattern.compile(
            "just a moment|checking your browser|checking if the site connection is secure|"
                    + "verify(ing)? you are (a )?human|are you a robot|captcha|attention required|unusual traffic",
            Pattern.CASE_INSENSITIVE);
}
