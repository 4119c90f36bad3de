/*
 * Registers the device via PyEngine off the main thread, reports the outcome through onNote, then
 * reloads the device list whatever the outcome, using the same state holders.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONObject

internal suspend fun registerDeviceAndReload(
    onNote: (String) -> Unit,
    loading: MutableState<Boolean>,
    devices: MutableState<List<JSONObject>>,
    deviceUid: MutableState<String>,
    maxDevices: MutableState<String>,
) {
    // A thrown call or an unparsable reply becomes an empty object, so ok is false and the note's
    // error text is blank.
    val res = try { JSONObject(withContext(Dispatchers.IO) { PyEngine.registerDevice() }) } catch (e: Exception) { JSONObject() }
    val ok = res.optBoolean("ok")
    // Prefer the settings-specific error, falling back to the generic one
    val msg = if (ok) t("Device registered") else tf(
        "Register failed: {err}", "err" to res.optString("setting_error").ifBlank { res.optString("error") },
    )
    onNote(msg)
    loadDevices(onNote, loading, devices, deviceUid, maxDevices)
}
