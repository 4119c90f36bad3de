/*
 * Logs the engine into an account and turns its reply into UI state. connectIo only asks the
 * engine for the account. connect runs the login through homeScreenConnectRes on the IO
 * dispatcher, then on success builds a one-line account summary, reapplies a saved non-English
 * language, loads every setting and account value through loadAll and finally marks the screen
 * connected. HomeScreenSaveJob wraps connect as a coroutine body that first saves the trimmed
 * username and key under "u" and "k".
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

/** The engine's part of a connect: the account it is logged in with. */
internal fun connectIo(): String = PyEngine.account()

/**
 * Starts the engine with the username and API key, shows the account and, when logged in, fills
 * every state from the engine (loadAll), then sets connected: the controls it enables find the
 * account's state loaded, and no load overwrites what they set. A Refresh (already connected)
 * leaves connected alone, so a Log out during it stays.
 */
internal suspend fun connect(prefs: SharedPreferences, scope: CoroutineScope, account: MutableState<String>, extDir: String, username: MutableState<String>, apiKey: MutableState<String>, connected: MutableState<Boolean>, maxConcStr: MutableState<String>, connsStr: MutableState<String>, speedKbsStr: MutableState<String>, autoRetry: MutableState<Boolean>, autoRetryMaxStr: MutableState<String>, scheduleEnabled: MutableState<Boolean>, scheduleTime: MutableState<String>, routeByHost: MutableState<Boolean>, currentLang: MutableState<String>, langs: MutableState<List<Pair<String,String>>>, hostsUsed: MutableState<List<JSONObject>>, usedBytes: MutableState<Long>, leftBytes: MutableState<Long>, totalBytes: MutableState<Long>, lastLogin: MutableState<String>, lastIp: MutableState<String>, lastUa: MutableState<String>, isPremium: MutableState<Boolean>, hostLimits: MutableState<List<JSONObject>>, useProxy: MutableState<Boolean>, remoteUpload: MutableState<Boolean>, hostsCount: MutableState<Int>, supportedHosts: MutableState<List<String>>, downHosts: MutableState<List<String>>, checkOnAdd: MutableState<Boolean>, autoStart: MutableState<Boolean>, completeQuit: MutableState<Boolean>, bwmode: MutableState<String>, bwLockedUntil: MutableState<String>) {
    // Read before anything changes, so a Refresh of an already connected screen leaves connected
    // untouched at the end.
    val wasConnected = connected.value
    // Shown while the login runs; the failure text or the summary replaces it.
    account.value = t("Connecting…")
    val a = try {
        JSONObject(withContext(Dispatchers.IO) { homeScreenConnectRes(extDir, username, apiKey) })
    } catch (e: Exception) {
        // Any exception, including a reply that is not valid JSON, becomes an object holding only
        // an error, so the ok check below fails and the text is shown; an exception with no
        // message shows its class's simple name instead.
        JSONObject().put("error", e.message ?: e.javaClass.simpleName)
    }
    if (!a.optBoolean("ok")) {
        // A failed login clears connected even if it was set before, which also stops the account
        // refresh effect in HomeScreen that is keyed on it.
        connected.value = false
        account.value = tf("Login failed: {err}", "err" to a.optString("error"))
        return
    }
    // Stored first because the summary line below reads it to choose Premium or Free.
    isPremium.value = a.optBoolean("premium")
    // The user line, the Premium or Free label and the expiry line are joined with " · " into one
    // line.
    account.value = listOf(
        tf("Logged in: {user}", "user" to a.optString("username")),
        t(if (isPremium.value) "Premium" else "Free"),
        tf("Expires: {date}", "date" to a.optString("expires")),
    ).joinToString(" · ")
    // A missing or null "lang" pref counts as "en". applyLanguage runs only for other codes, and
    // runCatching drops any failure so the login still goes on to loadAll.
    val lang = prefs.getString("lang", "en") ?: "en"
    if (lang != "en") runCatching { applyLanguage(prefs, currentLang, lang) }
    loadAll(maxConcStr, connsStr, speedKbsStr, autoRetry, autoRetryMaxStr, scheduleEnabled, scheduleTime, routeByHost,
        currentLang, langs, hostsUsed, usedBytes, leftBytes, totalBytes, lastLogin, lastIp, lastUa, isPremium, hostLimits,
        useProxy, remoteUpload, hostsCount, supportedHosts, downHosts, checkOnAdd, autoStart, completeQuit,
        bwmode, bwLockedUntil, true)
    if (!wasConnected) connected.value = true
}

/** The Connect button's job: keep the credentials in prefs ("u", "k"), then connect. */
internal fun HomeScreenSaveJob(prefs: SharedPreferences, scope: CoroutineScope, account: MutableState<String>, extDir: String, username: MutableState<String>, apiKey: MutableState<String>, connected: MutableState<Boolean>, maxConcStr: MutableState<String>, connsStr: MutableState<String>, speedKbsStr: MutableState<String>, autoRetry: MutableState<Boolean>, autoRetryMaxStr: MutableState<String>, scheduleEnabled: MutableState<Boolean>, scheduleTime: MutableState<String>, routeByHost: MutableState<Boolean>, currentLang: MutableState<String>, langs: MutableState<List<Pair<String,String>>>, hostsUsed: MutableState<List<JSONObject>>, usedBytes: MutableState<Long>, leftBytes: MutableState<Long>, totalBytes: MutableState<Long>, lastLogin: MutableState<String>, lastIp: MutableState<String>, lastUa: MutableState<String>, isPremium: MutableState<Boolean>, hostLimits: MutableState<List<JSONObject>>, useProxy: MutableState<Boolean>, remoteUpload: MutableState<Boolean>, hostsCount: MutableState<Int>, supportedHosts: MutableState<List<String>>, downHosts: MutableState<List<String>>, checkOnAdd: MutableState<Boolean>, autoStart: MutableState<Boolean>, completeQuit: MutableState<Boolean>, bwmode: MutableState<String>, bwLockedUntil: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    prefs.edit().putString("u", username.value.trim()).putString("k", apiKey.value.trim()).apply()
    connect(prefs, scope, account, extDir, username, apiKey, connected, maxConcStr, connsStr, speedKbsStr, autoRetry, autoRetryMaxStr, scheduleEnabled, scheduleTime, routeByHost, currentLang, langs, hostsUsed, usedBytes, leftBytes, totalBytes, lastLogin, lastIp, lastUa, isPremium, hostLimits, useProxy, remoteUpload, hostsCount, supportedHosts, downHosts, checkOnAdd, autoStart, completeQuit, bwmode, bwLockedUntil)
}
