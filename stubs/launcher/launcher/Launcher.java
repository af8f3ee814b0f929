// Stand-in for the Android host that README's start command uses: Robolectric runs the app, and
// this does the host's part: it builds MainActivity (create, start, resume), runs the main looper,
// prints each status text and each URL loaded into `web`, and keeps the app and its engine running
// for the seconds given (0 or none: until interrupted).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.quasanex.slideshow.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("launcher.seconds", args.length > 0 ? args[0] : "0");
        org.junit.runner.Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        long seconds = Long.getLong("launcher.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        String status = "", url = null;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock follows the wall clock, so posted and delayed work runs in time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String shown = activity.statusText.getVisibility() == View.VISIBLE ? activity.statusText.getText().toString() : "";
            if (!shown.isEmpty() && !shown.equals(status)) System.out.println("status: " + shown);
            status = shown;
            String loaded = shadowOf(activity.web).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(url)) System.out.println("web: " + loaded);
            url = loaded;
        }
    }
}
