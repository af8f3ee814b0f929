/*
 * Saves page data into shared storage through MediaStore. saveBase64 decodes the data and calls
 * writeToMediaStore, which picks the Movies, Pictures or Download folder and collection from the
 * MIME prefix under an EStudio subfolder. The callback gets one line of text for success or
 * failure.
 */
package app.web

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.ByteArrayInputStream
import java.io.InputStream

class MediaSaver(val context: Context, val callback: (String) -> Any?) {

    fun writeToMediaStore(name: String, mime: String, stream: InputStream): String {
        val video = mime.startsWith("video/")
        val image = mime.startsWith("image/")
        val type = when {
            video -> Environment.DIRECTORY_MOVIES
            image -> Environment.DIRECTORY_PICTURES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$type/EStudio")
            // The entry stays pending while bytes are written and is cleared only after a full
            // copy, so a half-written file is not shown as finished.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = when {
            video -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            image -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("could not create the file")
        try {
            resolver.openOutputStream(uri)!!.use { out -> stream.use { it.copyTo(out, 65536) } }
        } catch (e: Exception) {
            // A failed copy deletes the new entry before rethrowing, so no empty item is left.
            resolver.delete(uri, null, null)
            throw e
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        val place = when {
            video -> "Movies"
            image -> "Pictures"
            else -> "Download"
        }
        // The returned path is for display only and mirrors the RELATIVE_PATH set above.
        return "$place/EStudio/$name"
    }

    @JavascriptInterface
    fun saveBase64(name: String, mime: String, b64: String) {
        try {
            // A blank MIME type becomes generic binary, which lands in Download; bad Base64 throws
            // and is reported like any other failure.
            val type = if (mime.isBlank()) "application/octet-stream" else mime
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            callback.invoke("Saved to " + writeToMediaStore(name, type, ByteArrayInputStream(bytes)))
        } catch (e: Exception) {
            callback.invoke("Could not save: " + e.message)
        }
    }
}
