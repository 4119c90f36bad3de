/*
 * Shows two outlined buttons in a flow row, each switching the bandwidth mode through
 * PyEngine.setBwmode, and both are enabled only while the caller's connected and isPremium states
 * are both true. Each click launches a coroutine on the caller's scope and runs the engine call on
 * the IO dispatcher. It parses the returned string as JSON and reads its "ok" flag. On success it
 * stores the mode key in bwmode and a status line in note; on any failure only note changes, so
 * bwmode keeps its previous mode.
 */
package link.proleech.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

@Composable
fun FlowRowScope.BandwidthModeButtons(
    scope: CoroutineScope,
    connected: MutableState<Boolean>,
    isPremium: MutableState<Boolean>,
    bwmode: MutableState<String>,
    note: MutableState<String>
) {
    // Both states are read during composition, so the buttons enable or disable as soon as either
    // one changes.
    val premiumUiEnabled = connected.value && isPremium.value
    // The handler is remembered with scope as its only key, so it is rebuilt only when scope
    // changes and keeps the bwmode and note holders it captured when it was created.
    val onDaily: () -> Unit = remember(scope) {
        {
            scope.launch {
                // An exception from the engine call or from parsing a non-JSON reply turns into an
                // empty object, so "ok" reads false and the error branch runs with an empty err.
                val setResp = try {
                    JSONObject(withContext(Dispatchers.IO) { PyEngine.setBwmode("daily") })
                } catch (_: Exception) {
                    JSONObject()
                }
                if (setResp.optBoolean("ok")) {
                    bwmode.value = "daily"
                    note.value = tf("Bandwidth: {mode}", "mode" to t("Daily 100%"))
                } else {
                    // The "setting_error" text comes first, and "error" is used when it is missing
                    // or blank, so {"ok":false,"error":"x"} gives "x".
                    val err = setResp.optString("setting_error").ifBlank { setResp.optString("error") }
                    note.value = tf("Bandwidth error: {err}", "err" to err)
                }
            }
        }
    }

    OutlinedButton(
        onClick = onDaily,
        enabled = premiumUiEnabled,
        content = { Text(text = t("Daily 100%")) }
    )

    // Same flow as onDaily, but the key "two_days_75" is both sent to the engine and stored in
    // bwmode on success.
    val onTwoDays: () -> Unit = remember(scope) {
        {
            scope.launch {
                val setResp = try {
                    JSONObject(withContext(Dispatchers.IO) { PyEngine.setBwmode("two_days_75") })
                } catch (_: Exception) {
                    JSONObject()
                }
                if (setResp.optBoolean("ok")) {
                    bwmode.value = "two_days_75"
                    note.value = tf("Bandwidth: {mode}", "mode" to t("Accumulate 75%"))
                } else {
                    val err = setResp.optString("setting_error").ifBlank { setResp.optString("error") }
                    note.value = tf("Bandwidth error: {err}", "err" to err)
                }
            }
        }
    }

    OutlinedButton(
        onClick = onTwoDays,
        enabled = premiumUiEnabled,
        content = { Text(text = t("Accumulate 75%")) }
    )
}
