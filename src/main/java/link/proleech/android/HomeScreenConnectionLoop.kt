/*
 * Keeps the home screen's settings, account and host states current by calling loadAll about every
 * 90 seconds. If the session is not connected at call time, it returns at once. Otherwise it waits
 * 90 seconds before the first refresh. Each pass checks connected again, so a disconnect skips
 * refreshes without ending the loop, and a reconnect resumes them. Results land in the
 * MutableStates passed through to loadAll, and the loop runs until its coroutine is cancelled.
 */
package link.proleech.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun homeScreenConnectionLoop(
    context: Context,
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
    lastLogin: MutableState<String>,
    lastIp: MutableState<String>,
    lastUa: MutableState<String>,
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
    // Only the state at call time decides whether the loop starts, so a session that connects
    // later needs a new call.
    if (!connected.value) return
    delay(90_000)
    while (true) {
        if (connected.value) {
            val activity = context as? ComponentActivity
            // Refresh only while the activity is at least started (or its state is unknown)
            if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != false) {
                loadAll(
                    maxConcStr, connsStr, speedKbsStr,
                    autoRetry, autoRetryMaxStr,
                    scheduleEnabled, scheduleTime, routeByHost,
                    currentLang, langs,
                    hostsUsed, usedBytes, leftBytes, totalBytes,
                    lastLogin, lastIp, lastUa, isPremium, hostLimits,
                    useProxy, remoteUpload, hostsCount,
                    supportedHosts, downHosts, checkOnAdd, autoStart, completeQuit,
                    bwmode, bwLockedUntil,
                    false,
                )
            }
        }
        // The delay runs whether or not a refresh happened, so each check starts 90 seconds after
        // the previous pass ends.
        delay(90_000)
    }
}
