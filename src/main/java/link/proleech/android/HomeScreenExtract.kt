/*
 * Asks the engine on the IO dispatcher to extract one task's archive and turns the JSON reply into
 * UI state. A password error opens the password prompt for that id; any other reply becomes a
 * note. The finally block removes the id from the extracting set on every exit path, including
 * cancellation.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.ui.tf
import org.json.JSONObject

suspend fun extractFile(
    id: String,
    extracting: MutableSet<String>,
    password: String,
    extractPwIdState: MutableState<String>,
    extractPwTextState: MutableState<String>,
    noteState: MutableState<String>,
) {
    try {
        // A failed call or unparsable result is treated as an empty (failed) response.
        val r = try {
            JSONObject(withContext(Dispatchers.IO) { extractTaskResult(id, password) })
        } catch (e: Exception) {
            JSONObject()
        }
        // For example, {ok:false,error:"password"} sets the prompt id and clears its text.
        // {ok:true,count:3,dest:"d"} notes three files extracted to d. The empty object from a
        // failure notes an empty error.
        if (!r.optBoolean("ok") && r.optString("error") == "password") {
            extractPwIdState.value = id
            extractPwTextState.value = ""
        } else {
            noteState.value = if (r.optBoolean("ok")) tf("Extracted {n} file(s) → {dest}", "n" to r.optInt("count"), "dest" to r.optString("dest")) else tf("Extract failed: {err}", "err" to r.optString("error"))
        }
    } finally {
        extracting.remove(id)
    }
}
