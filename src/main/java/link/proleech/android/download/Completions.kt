package link.proleech.android.download

import android.content.Context
import org.json.JSONArray

/**
 * Runs from the service poller whenever downloads are running, so a finished file
 * is SAVED TO DOWNLOADS silently instead of NEEDING A TAP. Does: claim → publish to
 * public Downloads → notification → release. Idempotent via PublishStore (no-op if
 * another path already published it).
 */
object Completions {

    /** Give up republishing after this many verification failures for one item — a
     *  permanently-unwritable destination must not re-copy forever. */
    private const val MAX_PUBLISH_ATTEMPTS = 3

    /**
     * Returns the last destination or surfaced error from this pass, or null when nothing was
     * published or the JSON fails to parse.
     */
    fun handle(context: Context, tasksJson: String, publishEnabled: Boolean): String? {
        val tasks = try { JSONArray(tasksJson) } catch (_: Exception) { return null }
        // one-time path→url-key migration, swept EVERY call (not only after a
        // publish) so an upgrading install never re-copies already-published files
        PublishStore.migrateToUrlKeys(context, tasks)
        var lastPath: String? = null
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            // Substring match, so any status containing "complet" in any case counts as finished.
            if (!t.optString("status").contains("complet", ignoreCase = true)) continue
            // ONE canonical key (url, else path) — otherwise different paths would
            // publish the SAME file to a different name (duplicates).
            val key = t.optString("url").ifBlank { t.optString("path") }
            // A blank key is never claimed, so a task with neither url nor path is skipped.
            if (!PublishStore.beginPublish(context, key)) continue   // already (being) published
            var retry = false
            try {
                val fn = t.optString("filename")
                val path = t.optString("path")
                if (publishEnabled && path.isNotBlank()) {
                    val dest = Publisher.publishToDownloads(context, path, fn)
                    // a failed/partial copy must NOT count as published — free the claim so
                    // a later pass can retry, until the attempts run out
                    if (dest.startsWith("publish failed") && PublishStore.noteFailureCount(key) < MAX_PUBLISH_ATTEMPTS) {
                        // With a limit of 3, failures 1 and 2 release the claim for a retry.
                        // Failure 3 returns 3 and falls through to the else branch.
                        retry = true
                    } else {
                        lastPath = dest   // after the last attempt the error is surfaced once only
                    }
                }
                if (!retry) {
                    // best-effort completion notification; must not abort the release
                    try { Notifications.complete(context, fn.ifBlank { "download" }) } catch (_: Exception) {}
                }
            } catch (e: Throwable) {
                // never leak the claim when the pass dies mid-item
                PublishStore.finishPublish(context, key, success = false)
                // Rethrown after the release, so the caller still sees the failure.
                throw e
            }
            // Success is also recorded after the final failed attempt and when publishing is off,
            // so those items are not revisited.
            PublishStore.finishPublish(context, key, success = !retry)
        }
        return lastPath
    }
}
