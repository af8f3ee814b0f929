package androidx.activity

import app.web.PageExtractTask
import app.web.PageReader
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

/**
 * The app's background loops; kind 4 is the page reader's worker: until the reader is closed it
 * asks the engine for the next job and reads it, one job at a time.
 */
class BackgroundLoop(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                val reader = target as PageReader
                while (!reader.busy) {
                    // No job (204), or an engine that can't be reached yet: ask again in a moment.
                    val job = try {
                        val (code, text) = PageReader.request("/api/reader/next", null)
                        if (code == 200) JSONObject(text) else null
                    } catch (_: Exception) {
                        null
                    }
                    if (job == null) {
                        Thread.sleep(1000)
                        continue
                    }
                    // The job is read on the main thread; ActionTask kind 4 counts the latch down
                    // once its result is posted.
                    val latch = CountDownLatch(1)
                    reader.latch = latch
                    reader.handler.post(PageExtractTask(reader, job, 0))
                    latch.await()
                }
            }
        }
    }
}
