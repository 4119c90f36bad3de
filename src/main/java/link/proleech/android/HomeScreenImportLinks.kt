package link.proleech.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PublishStore
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

/** The http(s) links in a pasted or imported text, split at whitespace and commas. */
internal fun splitLinks(text: String): List<String> =
    text.split(Regex("[\\s,]+")).map { it.trim() }.filter { it.startsWith("http", true) }

/** Queues the links (not started); returns how many the engine took. */
internal suspend fun queueLinks(ctx: Context, links: List<String>): Int {
    var added = 0
    for (l in links) try {
        val j = JSONObject(withContext(Dispatchers.IO) { homeScreenAddLink(l) })
        // Only newly added links are unclaimed. Links that were already queued (dedup) keep their
        // publish claim.
        if (j.optBoolean("ok")) { added++; if (!j.optBoolean("dedup")) PublishStore.unclaim(ctx, l) }
    } catch (_: Exception) {}
    return added
}

/**
 * Queues every link of the picked .txt (first 1000 only), as a share does: newly added links drop
 * their publish claim, duplicates keep it.
 */
internal suspend fun homeScreenImportLinks(ctx: Context, uri: Uri, note: MutableState<String>) {
    val text = readImportText(ctx, uri)
    if (text == null) { note.value = t("Could not read the file."); return }
    val all = splitLinks(text)
    val added = queueLinks(ctx, all.take(1000))
    note.value = if (all.size > 1000) tf("Imported 1000 link(s) (capped from {total})", "total" to all.size)
        else tf("Imported {n} link(s)", "n" to added)
}
