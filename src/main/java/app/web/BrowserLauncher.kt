package app.web

import android.content.Intent
import com.quasanex.slideshow.BrowserActivity
import com.quasanex.slideshow.MainActivity

// Runs on the main thread to open BrowserActivity with the query from JavaScript.
class BrowserLauncher(
    private val activity: MainActivity,
    private val query: String,
    private val post: String,
    private val beat: Int,
) : Runnable {
    /**
     * Posted by JsBridge so that launch runs on the main thread.
     */
    override fun run() {
        val launcher = activity.mediaPickerLauncher
        val intent = Intent(activity, BrowserActivity::class.java)
            .putExtra("query", query.take(300))
            .putExtra("post", post)
            .putExtra("beat", beat)
        launcher.launch(intent)
    }
}
