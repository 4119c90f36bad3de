/*
 * Gives the home screen two suspend entry points for connecting. One runs connectIo on the IO
 * dispatcher. The other passes preferences, a coroutine scope, the external directory path and
 * many Compose state holders to connectOnStart without changing them. Neither overload does
 * anything else.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes no arguments. The caller suspends until connectIo returns on an IO thread, so a
 * main-thread coroutine can await it without doing that work itself.
 */
suspend fun homeScreenConnect() {
    withContext(Dispatchers.IO) {
        connectIo()
    }
}

/**
 * The expression body returns whatever connectOnStart returns. Arguments go by position, so if you
 * add, remove or reorder a parameter, change the call to match. Many parameters share a type, such
 * as MutableState<String>, so a mismatch can compile silently and put values in the wrong slots.
 */
suspend fun homeScreenConnect(prefs: SharedPreferences, scope: CoroutineScope, account: MutableState<String>, extDir: String, username: MutableState<String>, apiKey: MutableState<String>, connected: MutableState<Boolean>, maxConcStr: MutableState<String>, connsStr: MutableState<String>, speedKbsStr: MutableState<String>, autoRetry: MutableState<Boolean>, autoRetryMaxStr: MutableState<String>, scheduleEnabled: MutableState<Boolean>, scheduleTime: MutableState<String>, routeByHost: MutableState<Boolean>, currentLang: MutableState<String>, langs: MutableState<List<Pair<String, String>>>, hostsUsed: MutableState<List<JSONObject>>, usedBytes: MutableState<Long>, leftBytes: MutableState<Long>, totalBytes: MutableState<Long>, lastLogin: MutableState<String>, lastIp: MutableState<String>, lastUa: MutableState<String>, isPremium: MutableState<Boolean>, hostLimits: MutableState<List<JSONObject>>, useProxy: MutableState<Boolean>, remoteUpload: MutableState<Boolean>, hostsCount: MutableState<Int>, supportedHosts: MutableState<List<String>>, downHosts: MutableState<List<String>>, checkOnAdd: MutableState<Boolean>, autoStart: MutableState<Boolean>, completeQuit: MutableState<Boolean>, bwmode: MutableState<String>, bwLockedUntil: MutableState<String>) =
    connectOnStart(prefs, scope, account, extDir, username, apiKey, connected, maxConcStr, connsStr, speedKbsStr, autoRetry, autoRetryMaxStr, scheduleEnabled, scheduleTime, routeByHost, currentLang, langs, hostsUsed, usedBytes, leftBytes, totalBytes, lastLogin, lastIp, lastUa, isPremium, hostLimits, useProxy, remoteUpload, hostsCount, supportedHosts, downHosts, checkOnAdd, autoStart, completeQuit, bwmode, bwLockedUntil)
