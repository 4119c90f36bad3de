/*
 * Launches other apps for a local file or a URL. Failures go only into the note state and are
 * never thrown. homeScreenOpenFile shares the file through a content URI with read permission.
 * homeScreenOpenUrl hands the parsed URL to any ACTION_VIEW handler.
 */
package link.proleech.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import link.proleech.android.ui.t
import link.proleech.android.ui.tf

/** Opens a downloaded file with another app, through the FileProvider of res/xml/file_paths. */
fun homeScreenOpenFile(ctx: Context, note: MutableState<String>, path: String) {
    val f = File(path)
    if (path.isBlank() || !f.isFile) { note.value = t("File not found"); return }
    try {
        // A file outside the provider's configured paths makes getUriForFile throw
        // IllegalArgumentException, which the catch below turns into a note.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(view, t("Open with")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        note.value = tf("Open failed: {err}", "err" to (e.message ?: e.javaClass.simpleName))
    }
}

fun homeScreenOpenUrl(ctx: Context, note: MutableState<String>, url: String) {
    try {
        // Any failure, such as no app handling the URI, shows the same fixed note.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        note.value = t("Could not open the link.")
    }
}
