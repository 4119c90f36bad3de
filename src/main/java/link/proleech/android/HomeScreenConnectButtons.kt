/*
 * Renders the account row's buttons inside a FlowRow and wires each click to a session action. The
 * connect button always shows. The logout and premium buttons appear only as the connected and
 * isPremium states allow. A connect click launches a HomeScreenSaveJob in the given scope, handing
 * it most of the shared MutableState values so that it can fill them in. Logout resets the same
 * credential states directly, and the connect label reads the connected state that both paths
 * change.
 */
package link.proleech.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.proleech.android.ui.t
import org.json.JSONObject

/** FlowRow content of the account row in HomeScreen: connect button, logout button and premium link. */
internal class HomeScreenConnectButtons(
    private val scope: CoroutineScope,
    private val extDir: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val account: MutableState<String>,
    private val username: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val connected: MutableState<Boolean>,
    private val maxConcStr: MutableState<String>,
    private val connsStr: MutableState<String>,
    private val speedKbsStr: MutableState<String>,
    private val autoRetry: MutableState<Boolean>,
    private val autoRetryMaxStr: MutableState<String>,
    private val scheduleEnabled: MutableState<Boolean>,
    private val scheduleTime: MutableState<String>,
    private val routeByHost: MutableState<Boolean>,
    private val currentLang: MutableState<String>,
    private val langs: MutableState<List<Pair<String, String>>>,
    private val hostsUsed: MutableState<List<JSONObject>>,
    private val usedBytes: MutableState<Long>,
    private val leftBytes: MutableState<Long>,
    private val totalBytes: MutableState<Long>,
    private val lastLogin: MutableState<String>,
    private val lastIp: MutableState<String>,
    private val lastUa: MutableState<String>,
    private val isPremium: MutableState<Boolean>,
    private val hostLimits: MutableState<List<JSONObject>>,
    private val useProxy: MutableState<Boolean>,
    private val remoteUpload: MutableState<Boolean>,
    private val hostsCount: MutableState<Int>,
    private val supportedHosts: MutableState<List<String>>,
    private val downHosts: MutableState<List<String>>,
    private val checkOnAdd: MutableState<Boolean>,
    private val autoStart: MutableState<Boolean>,
    private val completeQuit: MutableState<Boolean>,
    private val bwmode: MutableState<String>,
    private val bwLockedUntil: MutableState<String>,
    private val note: MutableState<String>,
) {
    // Reading connected.value and isPremium.value during composition makes the row recompose, so
    // buttons appear or vanish as soon as those states change.
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // The callback is kept across recompositions while scope, extDir and prefs stay the same,
        // so Button gets a stable lambda instead of a new one each pass.
        val onConnect: () -> Unit = remember(scope, extDir, prefs) { { saveAndLaunch() } }
        Button(onConnect) {
            ConnectLabel(connected)
        }
        // Logout is offered only while a session is marked connected.
        if (connected.value) {
            val onLogout: () -> Unit = remember(prefs) { { logout() } }
            OutlinedButton(onLogout) {
                Text(t("Log out"))
            }
        }
        // Both conditions must hold, so a logged-out user never sees the premium link, even if
        // isPremium is false.
        if (connected.value && !isPremium.value) {
            val onGetPremium: () -> Unit = remember(context) {
                { homeScreenOpenUrl(context, note, "https://proleech.link") }
            }
            OutlinedButton(onGetPremium) {
                Text(t("Get premium"))
            }
        }
    }

    private fun saveAndLaunch() {
        // Each click starts a new coroutine; nothing here cancels or waits for one already
        // running, so repeated taps can run several save jobs at once.
        scope.launch(block = HomeScreenSaveJob(prefs, scope, account, extDir, username, apiKey, connected, maxConcStr, connsStr, speedKbsStr, autoRetry, autoRetryMaxStr, scheduleEnabled, scheduleTime, routeByHost, currentLang, langs, hostsUsed, usedBytes, leftBytes, totalBytes, lastLogin, lastIp, lastUa, isPremium, hostLimits, useProxy, remoteUpload, hostsCount, supportedHosts, downHosts, checkOnAdd, autoStart, completeQuit, bwmode, bwLockedUntil))
    }

    // Clears the session in memory and in storage; the account text becomes the translated "Logged
    // out" message.
    private fun logout() {
        connected.value = false
        // apply() writes the removal of the "u" and "k" entries in the background, so the UI
        // thread is not blocked waiting for the disk.
        prefs.edit().remove("u").remove("k").apply()
        username.value = ""
        apiKey.value = ""
        account.value = t("Logged out")
    }
}
