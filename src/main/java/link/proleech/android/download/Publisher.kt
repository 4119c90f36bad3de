/*
 * Copies a finished file into the shared Downloads directory under a free name and checks the copy
 * by length. It then asks the media scanner to index it. Every failure comes back as text starting
 * "publish failed:" instead of an exception.
 */
package link.proleech.android.download

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/** Copies a finished download into the public Downloads folder. */
object Publisher {
    /** Returns the destination path, or "publish failed: …" when the copy can't be verified. */
    fun publishToDownloads(ctx: Context, path: String, name: String): String {
        return try {
            val src = File(path)
            if (!src.isFile) return "publish failed: file not found"
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val base = name.ifBlank { src.name }
            var dest = File(dir, base)
            var n = 1
            // Picks the first free name. If "movie.mkv" exists, it tries "movie (1).mkv", then
            // "movie (2).mkv". A name without a dot gets only " (n)" appended.
            while (dest.exists()) dest = File(dir, "${base.substringBeforeLast('.')} ($n)" +
                (if ('.' in base) "." + base.substringAfterLast('.') else "")).also { n++ }
            src.copyTo(dest)
            // A length mismatch deletes the copy so no truncated file is left in Downloads.
            if (dest.length() != src.length()) {
                dest.delete()
                return "publish failed: size mismatch"
            }
            // The scan request has no callback, so the path returns without waiting for indexing.
            MediaScannerConnection.scanFile(ctx, arrayOf(dest.absolutePath), null, null)
            dest.absolutePath
        } catch (e: Exception) {
            "publish failed: " + (e.message ?: e.javaClass.simpleName)
        }
    }
}
