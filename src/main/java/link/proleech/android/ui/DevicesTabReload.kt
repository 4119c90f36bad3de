/*
 * Reloads the device list by handing the note callback and all four state holders unchanged to
 * loadDevices.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadDevices(
    onNote: (String) -> Unit,
    loading: MutableState<Boolean>,
    devices: MutableState<List<JSONObject>>,
    deviceUid: MutableState<String>,
    maxDevices: MutableState<String>,
) {
    loadDevices(onNote, loading, devices, deviceUid, maxDevices)
}
