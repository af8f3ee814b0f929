package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import app.web.BusyChecker
import com.quasanex.slideshow.MainActivity

/**
 * The app's back callbacks; kind 2 is the main screen's: back in the page's history, else the exit
 * question after asking the engine whether it is busy.
 */
class BackCallback(private val activity: MainActivity, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (kind) {
            2 -> {
                if (activity.web.canGoBack()) {
                    activity.web.goBack()
                } else {
                    // The engine is asked off the main thread.
                    Thread(BusyChecker(activity, 0)).start()
                }
            }
        }
    }
}
