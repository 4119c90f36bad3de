/*
 * Shows the account's devices and lets the user register this device, rename any entry or remove
 * any entry. Each action calls the engine and then reloads the list. All screen state lives in
 * remembered MutableStates that are passed to loadDevices and the reload helpers. The dialogs are
 * driven by renameId and removeId: a non-null id shows its dialog, and every button or dismissal
 * sets it back to null.
 */
package link.proleech.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads devices_list: {"ok":true,"items":[{"id","label","uid","this"}],"max_devices":int,"uid":str}.
 * A failed call keeps the current list and notes the error.
 */
internal suspend fun loadDevices(
    onNote: (String) -> Unit,
    loading: MutableState<Boolean>,
    devices: MutableState<List<JSONObject>>,
    deviceUid: MutableState<String>,
    maxDevices: MutableState<String>,
) {
    // While true, the register button is disabled and the header shows "Loading…".
    loading.value = true
    // The engine call runs on the IO dispatcher. A thrown error or bad reply becomes an empty
    // object, which takes the error branch with an empty error text.
    val r = try { JSONObject(withContext(Dispatchers.IO) { PyEngine.devicesList() }) } catch (e: Exception) { JSONObject() }
    if (r.optBoolean("ok")) {
        val arr = r.optJSONArray("items") ?: JSONArray()
        devices.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        deviceUid.value = r.optString("uid")
        // max_devices is read as a string for direct display, so a number 3 shows as "3".
        maxDevices.value = r.optString("max_devices")
    } else onNote(tf("Devices error: {err}", "err" to r.optString("error")))
    // Cleared on both paths, so a failure re-enables the register button.
    loading.value = false
}

/** The account's devices: register this one, rename or remove any (removing this one asks differently). */
@Composable
fun DevicesTab(connected: Boolean, onNote: (String) -> Unit) {
    // Launches from the buttons and dialogs run in this composition's scope.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val deviceUid = remember { mutableStateOf("") }
    val maxDevices = remember { mutableStateOf("") }
    // Holds the id of the device being renamed, or null when no rename dialog is open.
    val renameId = remember { mutableStateOf<Int?>(null) }
    val renameText = remember { mutableStateOf("") }
    val removeId = remember { mutableStateOf<Int?>(null) }
    // Set together with removeId and used to choose the dialog text for removing the current
    // device.
    val removeIsThis = remember { mutableStateOf(false) }

    // The effect restarts whenever connected changes and loads only when it becomes true.
    LaunchedEffect(connected) { if (connected) loadDevices(onNote, loading, devices, deviceUid, maxDevices) }

    // The dialogs are composed before the disconnected check below, so an open dialog stays on
    // screen even when connected is false.
    renameId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { renameId.value = null },
            title = { Text(t("Rename device")) },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renameId.value = null
                    scope.launch { renameDeviceAndReload(onNote, id, renameText.value.trim(), loading, devices, deviceUid, maxDevices) }
                }) { Text(t("Rename")) }
            },
            dismissButton = { TextButton(onClick = { renameId.value = null }) { Text(t("Cancel")) } },
        )
    }
    removeId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { removeId.value = null },
            title = { Text(t("Remove device")) },
            text = {
                Text(if (removeIsThis.value) t("Remove THIS device? It re-binds automatically on the next launch, so this is harmless.")
                    else t("Remove this device from the account?"))
            },
            confirmButton = {
                TextButton(onClick = {
                    removeId.value = null
                    scope.launch {
                        // A failed removal is reported, but the list is still reloaded so it shows
                        // what the server now holds.
                        val r = try { JSONObject(withContext(Dispatchers.IO) { PyEngine.deviceRemove(id) }) } catch (e: Exception) { JSONObject() }
                        if (!r.optBoolean("ok")) onNote(tf("Devices error: {err}", "err" to r.optString("error")))
                        reloadDevices(onNote, loading, devices, deviceUid, maxDevices)
                    }
                }) { Text(t("Remove")) }
            },
            dismissButton = { TextButton(onClick = { removeId.value = null }) { Text(t("Cancel")) } },
        )
    }

    // When disconnected, only a hint is shown and the list is not composed.
    if (!connected) {
        Column(Modifier.fillMaxSize().padding(14.dp)) { Text(t("Connect in the Account tab first.")) }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Button(onClick = { scope.launch { registerDeviceAndReload(onNote, loading, devices, deviceUid, maxDevices) } },
                enabled = !loading.value) { Text(t("Register this device")) }
        }
        item {
            // Only the first 8 characters of the uid are shown.
            Text(if (loading.value) t("Loading…")
                else tf("Max devices: {max} · this device uid: {uid}…", "max" to maxDevices.value, "uid" to deviceUid.value.take(8)))
        }
        if (devices.value.isEmpty()) item { Text(t("No devices.")) }
        // The key joins the id with the index, so repeated or missing ids stay unique: two items
        // with id 0 get "0#0" and "0#1".
        itemsIndexed(devices.value, key = { i, d -> "${d.optInt("id")}#$i" }) { _, d ->
            val isThis = d.optBoolean("this")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A blank label shows "(no name)", and the current device gets a "(this
                    // device)" suffix.
                    Text(d.optString("label").ifBlank { t("(no name)") } + if (isThis) " " + t("(this device)") else "")
                    Text(tf("Device #{id}", "id" to d.optInt("id")) + " · " + d.optString("uid"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        RenameRemoveButtons(d, isThis, renameId, renameText, removeId, removeIsThis)
                    }
                }
            }
        }
    }
}
