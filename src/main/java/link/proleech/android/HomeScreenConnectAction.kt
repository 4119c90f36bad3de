/*
 * Guards a connect request and then hands it off in one call to homeScreenConnect, passing the
 * preferences, the coroutine scope, extDir and every MutableState holder unchanged. The callee
 * therefore gets the same state objects the caller holds, not copies of their values.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Connects with the stored credentials, but only when both the username and the API key are set.
 */
suspend fun homeScreenConnectAction(
    username: MutableState<String>,
    apiKey: MutableState<String>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    account: MutableState<String>,
    extDir: String,
    connected: MutableState<Boolean>,
    maxConcStr: MutableState<String>,
    connsStr: MutableState<String>,
    speedKbsStr: MutableState<String>,
    autoRetry: MutableState<Boolean>,
    autoRetryMaxStr: MutableState<String>,
    scheduleEnabled: MutableState<Boolean>,
    scheduleTime: MutableState<String>,
    routeByHost: MutableState<Boolean>,
    currentLang: MutableState<String>,
    langs: MutableState<List<Pair<String, String>>>,
    hostsUsed: MutableState<List<JSONObject>>,
    usedBytes: MutableState<Long>,
    leftBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    lastLogin: MutableState<String>, lastIp: MutableState<String>, lastUa: MutableState<String>,
    isPremium: MutableState<Boolean>,
    hostLimits: MutableState<List<JSONObject>>,
    useProxy: MutableState<Boolean>,
    remoteUpload: MutableState<Boolean>,
    hostsCount: MutableState<Int>,
    supportedHosts: MutableState<List<String>>,
    downHosts: MutableState<List<String>>,
    checkOnAdd: MutableState<Boolean>,
    autoStart: MutableState<Boolean>,
    completeQuit: MutableState<Boolean>,
    bwmode: MutableState<String>,
    bwLockedUntil: MutableState<String>,
) {
    // isBlank treats whitespace-only input as missing, so a username of "  " returns here at once
    // and leaves every state untouched.
    if (username.value.isBlank() || apiKey.value.isBlank()) return
    // The arguments are positional and follow homeScreenConnect's order rather than this
    // function's, for example username and apiKey come after extDir. Any parameter change must
    // keep both lists aligned by hand.
    homeScreenConnect(prefs, scope, account, extDir, username, apiKey, connected, maxConcStr, connsStr, speedKbsStr, autoRetry, autoRetryMaxStr,
        scheduleEnabled, scheduleTime, routeByHost, currentLang, langs,
        hostsUsed, usedBytes, leftBytes, totalBytes, lastLogin, lastIp, lastUa, isPremium, hostLimits, useProxy, remoteUpload, hostsCount, supportedHosts, downHosts,
        checkOnAdd, autoStart, completeQuit, bwmode, bwLockedUntil)
}
