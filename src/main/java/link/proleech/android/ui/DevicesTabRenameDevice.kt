/*
 * Renames a device through PyEngine on the IO dispatcher, reports an error only when the reply
 * carries one, then reloads the list.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONObject

internal suspend fun renameDeviceAndReload(
    onNote: (String) -> Unit,
    id: Int,
    label: String,
    loading: MutableState<Boolean>,
    devices: MutableState<List<JSONObject>>,
    deviceUid: MutableState<String>,
    maxDevices: MutableState<String>,
) {
    val res = try { JSONObject(withContext(Dispatchers.IO) { PyEngine.deviceRename(id, label) }) } catch (e: Exception) { JSONObject() }
    // A failed reply with no error key stays silent, including the empty object produced by a
    // caught exception.
    if (!res.optBoolean("ok") && res.has("error")) onNote(tf("Devices error: {err}", "err" to res.optString("error")))
    loadDevices(onNote, loading, devices, deviceUid, maxDevices)
}
