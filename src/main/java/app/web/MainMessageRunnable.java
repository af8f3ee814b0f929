/*
 * Shows a message for the main activity: kind 0 opens an exit confirmation dialog whose Exit
 * button finishes the activity through DialogClickListener kind 3, and any other kind shows the
 * message as a long toast.
 */
package app.web;

import android.app.AlertDialog;
import android.widget.Toast;

import com.quasanex.slideshow.MainActivity;

public final class MainMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int kind;

    public MainMessageRunnable(MainActivity activity, String message, int kind) {
        this.activity = activity;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Exit EStudio?");

                // Without a message, the dialog shows only its title and buttons.
                if (message != null)
                    builder.setMessage(message + ": it continues in the background.");

                builder.setPositiveButton("Exit", new DialogClickListener(3, activity)).setNegativeButton("Cancel", null).show();
                break;
            }
            default:
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
