/*
 * Reads account, host, limit, bandwidth and language data from the engine into Compose states,
 * then, only when withSettings is true, also settings, automation, flags, proxy, remote upload and
 * the current language. Each loadAll* call returns JSON text that obj parses, so a bad reply
 * becomes an empty object and that section keeps its old state values. Account-side sections apply
 * only when their reply has "ok" true. Settings-side sections apply when a marker key is present.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any parse failure yields an empty object, whose optBoolean("ok") is false and has(...) is false,
 * so every caller skips that section.
 */
private fun obj(raw: String): JSONObject = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }

/**
 * A null array gives the range 0 until 0, so the `!!` is never reached and the result is empty.
 * Non-object elements are dropped, so [{"a":1}, 5] gives one object.
 */
private fun objects(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }

/**
 * Unlike objects, nothing is dropped: optString turns a number element into its text. A null array
 * gives an empty list.
 */
private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

/**
 * Fills every state from the engine. The account side is read each time; the engine's settings
 * only when [withSettings] is true (at connect), so a periodic refresh keeps unsaved edits.
 */
internal suspend fun loadAll(
    maxConcStr: MutableState<String>, connsStr: MutableState<String>, speedKbsStr: MutableState<String>,
    autoRetry: MutableState<Boolean>, autoRetryMaxStr: MutableState<String>,
    scheduleEnabled: MutableState<Boolean>, scheduleTime: MutableState<String>, routeByHost: MutableState<Boolean>,
    currentLang: MutableState<String>, langs: MutableState<List<Pair<String, String>>>,
    hostsUsed: MutableState<List<JSONObject>>, usedBytes: MutableState<Long>, leftBytes: MutableState<Long>, totalBytes: MutableState<Long>,
    lastLogin: MutableState<String>, lastIp: MutableState<String>, lastUa: MutableState<String>, isPremium: MutableState<Boolean>,
    hostLimits: MutableState<List<JSONObject>>, useProxy: MutableState<Boolean>, remoteUpload: MutableState<Boolean>,
    hostsCount: MutableState<Int>, supportedHosts: MutableState<List<String>>, downHosts: MutableState<List<String>>,
    checkOnAdd: MutableState<Boolean>, autoStart: MutableState<Boolean>, completeQuit: MutableState<Boolean>,
    bwmode: MutableState<String>, bwLockedUntil: MutableState<String>,
    withSettings: Boolean,
) {
    // Missing numeric fields read as 0 and missing strings as "", so a partial "ok" reply still
    // overwrites every account state.
    val full = obj(loadAllAccountFull())
    if (full.optBoolean("ok")) {
        isPremium.value = full.optBoolean("premium")
        usedBytes.value = full.optLong("used_bytes"); leftBytes.value = full.optLong("left_bytes")
        totalBytes.value = full.optLong("total_bytes")
        lastLogin.value = full.optString("last_login"); lastIp.value = full.optString("last_ip")
        lastUa.value = full.optString("last_ua")
        hostsUsed.value = objects(full.optJSONArray("hosts_used"))
    }
    val hosts = obj(loadAllHosts())
    if (hosts.optBoolean("ok")) {
        supportedHosts.value = strings(hosts.optJSONArray("supported"))
        downHosts.value = strings(hosts.optJSONArray("down"))
        // The count comes from the size of the supported list, not from a reply field, so
        // ["a","b"] gives 2.
        hostsCount.value = supportedHosts.value.size
    }
    val limits = obj(loadAllLimits())
    if (limits.optBoolean("ok")) hostLimits.value = objects(limits.optJSONArray("items"))
    val bw = obj(loadAllBwmode())
    if (bw.optBoolean("ok")) { bwmode.value = bw.optString("mode"); bwLockedUntil.value = bw.optString("locked_until") }
    val lg = obj(loadAllLanguages())
    // Each item becomes a (code, name) pair, with "" for a missing field.
    if (lg.optBoolean("ok")) langs.value = objects(lg.optJSONArray("items")).map { it.optString("code") to it.optString("name") }
    // Returning here leaves the settings-side states exactly as the user last edited them.
    if (!withSettings) return
    val s = obj(loadAllSettings())
    // This section is gated on the "max_concurrent" key rather than "ok". Values are turned into
    // text for the input fields, so a missing "conns" shows as "0".
    if (s.has("max_concurrent")) {
        maxConcStr.value = s.optInt("max_concurrent").toString(); connsStr.value = s.optInt("conns").toString()
        speedKbsStr.value = s.optInt("speed_kbs").toString()
    }
    val a = obj(loadAllAutomation())
    if (a.has("auto_retry")) {
        autoRetry.value = a.optBoolean("auto_retry"); autoRetryMaxStr.value = a.optInt("auto_retry_max").toString()
        scheduleEnabled.value = a.optBoolean("schedule_enabled"); scheduleTime.value = a.optString("schedule_time")
        routeByHost.value = a.optBoolean("route_by_host")
    }
    val f = obj(loadAllFlags())
    if (f.has("check_on_add")) {
        checkOnAdd.value = f.optBoolean("check_on_add"); autoStart.value = f.optBoolean("auto_start")
        // Only the exact value "quit" sets completeQuit. Any other value, or none, clears it.
        completeQuit.value = f.optString("complete_action") == "quit"
    }
    obj(loadAllProxy()).let { if (it.has("enabled")) useProxy.value = it.optBoolean("enabled") }
    obj(loadAllRemoteUpload()).let { if (it.has("enabled")) remoteUpload.value = it.optBoolean("enabled") }
    // This reuses the language reply read above, and applies whenever "current" is present, even
    // if that reply's "ok" was false.
    if (lg.has("current")) currentLang.value = lg.optString("current")
}
