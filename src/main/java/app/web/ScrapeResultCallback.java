/*
 * Handles each JavaScript evaluation result while PageReader polls a loading page for its text.
 * Results for a job that is no longer pending are ignored. The rest are parsed as JSON, and then
 * the session either finishes with its pending error, schedules another poll in two seconds, or
 * finishes with the parsed object.
 */
package app.web;

import android.webkit.ValueCallback;

import org.json.JSONObject;

import app.io.IoUtils;
import app.text.PatternHolder;
import app.text.Strings;

public final class ScrapeResultCallback implements ValueCallback<String> {
    public final PageReader session;
    public final JSONObject job;

    public ScrapeResultCallback(PageReader session, JSONObject job) {
        this.session = session;
        this.job = job;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (this.session.pendingJob != this.job) {
            return;
        }

        JSONObject obj = IoUtils.parseJson(value);

        String text;
        if (obj == null || (text = obj.optString("text")) == null) {
            text = "";
        }

        String title = "";
        if (obj != null) {
            String titleValue = obj.optString("title");
            if (titleValue != null) {
                title = titleValue;
            }
        }

        PatternHolder patterns = PageReader.patterns;
        boolean timedOut = true;
        boolean botCheck;
        // A bot check is flagged when the pattern matches the title, or when text under 2000
        // characters matches within Strings.truncate(400, text).
        if (!patterns.pattern.matcher(title).find() && (text.length() >= 2000 || !patterns.pattern.matcher(Strings.truncate(400, text)).find())) {
            botCheck = false;
        } else {
            botCheck = true;
        }

        // polling gives up 15 seconds after the page started
        if (System.currentTimeMillis() - session.startedAt <= 15000L) {
            timedOut = false;
        }

        String error = this.session.pendingError;
        if (error != null) {
            this.session.finish(null, error);
        } else if ((botCheck || text.length() < 400 || text.length() != this.session.lastLength) && !timedOut) {
            // The text length is kept for comparison on the next poll.
            this.session.lastLength = text.length();
            this.session.handler.postDelayed(new PageExtractTask(session, job, 2), 2000L);
        } else {
            this.session.finish(obj, botCheck ? "stuck on a bot check" : null);
        }
    }
}
