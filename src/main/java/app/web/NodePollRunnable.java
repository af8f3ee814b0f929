/*
 * Checks whether the server is up without blocking the calling thread. Kind 0 starts a thread that
 * runs a kind 1 copy with count raised by one. Kind 1 calls NodeRunner.isServerUp and posts a
 * StatusUpdater with the outcome and the count to the activity's main handler.
 */
package app.web;

import com.quasanex.slideshow.MainActivity;
import com.quasanex.slideshow.NodeRunner;

public final class NodePollRunnable implements Runnable {
    public final MainActivity activity;
    public final int count;
    public final int kind;

    public NodePollRunnable(MainActivity activity, int count, int kind) {
        this.activity = activity;
        this.count = count;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // checks the server on a background thread
                new Thread(new NodePollRunnable(activity, this.count + 1, 1)).start();
                return;
            default:
                boolean up = NodeRunner.isServerUp();
                activity.mainHandler.post(new StatusUpdater(up, activity, this.count));

        }
    }
}
