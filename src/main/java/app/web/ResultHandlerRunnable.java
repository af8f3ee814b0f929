package app.web;

import android.app.Activity;

import com.quasanex.slideshow.BrowserActivity;

import kotlin.Result;

/**
 * The order of constructor arguments selects kind 0 or 1.
 */
public final class ResultHandlerRunnable implements Runnable {

    public final BrowserActivity activity;
    public final Object result;
    public final int kind;

    public ResultHandlerRunnable(BrowserActivity activity, Object result) {
        kind = 0;
        this.activity = activity;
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
            return Result.class.getMethod("unbox-impl").invoke(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void run() {
        Object obj;
        StringBuilder stringBuilder;
        String str;
        switch (kind) {
            case 0:
                // Cleared before the result is handled, whether it succeeded or failed.
                activity.fetchingPicture = false;
                obj = result;
                // Anything that is not a Result.Failure counts as success.
                if (!(obj instanceof Result.Failure)) {
                    obj = "Page added. Press \"Add them to the research\" when you have them all.";
                    activity.showToast((String) obj);
                    // The caller sees the page as added.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }

                obj = result;
                // Reports a failure only when an exception can be pulled from the result.
                if (obj instanceof Result.Failure) {
                    stringBuilder = new StringBuilder();
                    str = "Could not add it: ";
                    stringBuilder.append(str);
                    obj = result;
                    obj = ((Result.Failure) obj).exception;
                    // A null message shows as "Could not add it: null".
                    stringBuilder.append(((Throwable) obj).getMessage());
                    obj = stringBuilder.toString();
                    activity.showToast((String) obj);
                }
                break;
            default:
                obj = result;
                if (!(obj instanceof Result.Failure)) {
                    stringBuilder = new StringBuilder();
                    str = "Added to beat ";
                    stringBuilder.append(str);
                    // The beat number comes from the activity at report time.
                    stringBuilder.append(activity.getBeatNumber());
                    str = " and approved.";
                    stringBuilder.append(str);
                    obj = stringBuilder.toString();
                    activity.showToast((String) obj);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }

                obj = result;
                if (obj instanceof Result.Failure) {
                    stringBuilder = new StringBuilder();
                    str = "Could not add it: ";
                    stringBuilder.append(str);
                    obj = result;
                    obj = ((Result.Failure) obj).exception;
                    stringBuilder.append(((Throwable)obj).getMessage());
                    obj = stringBuilder.toString();
                    activity.showToast((String) obj);
                }
        }

    }
}
