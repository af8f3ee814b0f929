/*
 * Reports the outcome of adding a page in BrowserActivity. The constructor's argument order picks
 * the kind: (activity, result) gives kind 0, which also clears fetchingPicture, and (result,
 * activity) gives kind 1, whose success message names the beat. On success it shows a toast, sets
 * RESULT_OK and finishes; on failure it shows the exception message and leaves the activity open.
 */
package app.web;

import android.app.Activity;

import com.quasanex.slideshow.BrowserActivity;

import kotlin.Result;

public final class ResultHandlerRunnable implements Runnable {

    public final BrowserActivity activity;
    public final Object result;
    public final int kind;

    public ResultHandlerRunnable(BrowserActivity activity, Object result) {
        kind = 0;
        this.activity = activity;
        // Unboxing happens in the constructor, so a reflection failure throws there rather than in
        // run.
        this.result = unboxed(result);
    }

    public ResultHandlerRunnable(Object result, BrowserActivity activity) {
        kind = 1;
        this.activity = activity;
        this.result = unboxed(result);
    }

    /**
     * The Kotlin callers hand over a boxed kotlin.Result, which Java can't unbox by name; its
     * value is a Result.Failure when the work failed.
     */
    static Object unboxed(Object result) {
        try {
            // Any reflective failure is rethrown as an unchecked IllegalStateException.
            return Result.class.getMethod("unbox-impl").invoke(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Cleared for both outcomes, before the result is checked.
                activity.fetchingPicture = false;
                // Anything that is not a Result.Failure counts as success.
                if (!(result instanceof Result.Failure)) {
                    activity.showToast("Page added. Press \"Add them to the research\" when you have them all.");
                    // The caller sees the page as added.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }

                if (result instanceof Result.Failure) {
                    activity.showToast("Could not add it: " + ((Result.Failure) result).exception.getMessage());
                }
                break;
            default:
                if (!(result instanceof Result.Failure)) {
                    activity.showToast("Added to beat " + activity.getBeatNumber() + " and approved.");
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }

                if (result instanceof Result.Failure) {
                    activity.showToast("Could not add it: " + ((Result.Failure) result).exception.getMessage());
                }
        }

    }
}
