package link.proleech.android.download

import android.content.Context
import org.json.JSONArray

/**
 * Single source of truth for "already published to Downloads". Two invariants:
 *  1. the check+claim is atomic (synchronized) so two threads can't both copy, and
 *  2. the key is the DOWNLOAD URL (stable) — never the post-move filesystem path,
 *     so the record survives the engine moving its file to the final location.
 */
object PublishStore {
    private const val PREFS = "proleech"
    private const val KEY = "published_ids"
    private const val MIGRATED = "publish_keys_migrated_v2"
    /**
     * In memory only, so a claim never survives process death.
     */
    private val inFlight = HashSet<String>()
    /**
     * Lost on process restart, so the attempt limit counts per process.
     */
    private val failCounts = HashMap<String, Int>()   // best-effort, in-memory

    /** Atomically claim [key]; true = caller must publish (and call [finishPublish]). */
    @Synchronized
    fun beginPublish(context: Context, key: String): Boolean {
        if (key.isBlank()) return false
        if (key in inFlight) return false
        val done = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet()) ?: emptySet()
        // The in-flight check runs first, so a claim taken but not yet finished also blocks a
        // second caller.
        if (done.contains(key)) return false
        inFlight.add(key)
        return true
    }

    /**
     * @param success true ONLY when the copy actually verified complete. A failed or
     *   unverifiable copy must NOT be persisted as published — otherwise the item
     *   would never be retried. On failure the claim is released but the in-memory
     *   failure count is kept.
     */
    @Synchronized
    fun finishPublish(context: Context, key: String, success: Boolean) {
        if (key.isBlank()) return
        inFlight.remove(key)
        if (!success) return
        failCounts.remove(key)   // success clears the failure counter
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // adding.
        val s = HashSet(p.getStringSet(KEY, emptySet()) ?: emptySet<String>())
        // Already recorded, so no write is needed.
        if (!s.add(key)) return
        // apply() writes asynchronously, but the in-memory prefs reflect the change immediately
        // for the next beginPublish.
        p.edit().putStringSet(KEY, s).apply()
    }

    /** Bump + return the verification-failure count for [key]. */
    @Synchronized
    fun noteFailureCount(key: String): Int {
        if (key.isBlank()) return 0
        // The first failure returns 1.
        val n = (failCounts[key] ?: 0) + 1
        failCounts[key] = n
        return n
    }

    /** Release a claim + free its persisted slot, so the item can be published again. */
    @Synchronized
    fun unclaim(context: Context, key: String) {
        if (key.isBlank()) return
        inFlight.remove(key)
        failCounts.remove(key)
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val s = HashSet(p.getStringSet(KEY, emptySet()) ?: emptySet<String>())
        // The key was not persisted, so there is nothing to write.
        if (!s.remove(key)) return
        p.edit().putStringSet(KEY, s).apply()
    }

    /**
     * One-time re-key: seed the ledger with each completed task's `url` (else `path`)
     * so an upgrade doesn't re-publish files already saved. Runs once per install;
     * later calls return early once the migrated flag is set.
     */
    @Synchronized
    fun migrateToUrlKeys(context: Context, tasks: JSONArray) {
        // An empty list returns before the flag is set, so migration waits for a non-empty task
        // list.
        if (tasks.length() == 0) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(MIGRATED, false)) return
        val s = HashSet(p.getStringSet(KEY, emptySet()) ?: emptySet<String>())
        for (i in 0 until tasks.length()) {
            val t = tasks.optJSONObject(i) ?: continue
            if (!t.optString("status").contains("complet", ignoreCase = true)) continue
            // Same key rule as Completions.handle, so seeded entries match later claims.
            val key = t.optString("url").ifBlank { t.optString("path") }
            if (key.isNotBlank()) s.add(key)
        }
        // The flag and the seeded set go in one edit, so they are committed together.
        p.edit().putStringSet(KEY, s).putBoolean(MIGRATED, true).apply()
    }
}
