/*
 * Collects a category, message, optional contact email and an attach-log flag, then sends them
 * with PyEngine.feedback on the IO dispatcher from the caller's scope and reports the outcome in
 * s.note. The second button asks the engine for its log and hands it to a share chooser as plain
 * text. Send stays disabled while the message is blank.
 */
package link.proleech.android

import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

/** Feedback (category, message, contact, attach log) through the engine, and Share log as plain text. */
@Composable
internal fun HomeScreenFeedback(s: HomeScreenState, scope: CoroutineScope) {
    val ctx = LocalContext.current
    // These fields sit in remember, so they last across recompositions but start empty again once
    // this composable leaves the composition.
    val category = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val attachLog = remember { mutableStateOf(true) }
    Text(t("Feedback"))
    OutlinedTextField(category.value, { category.value = it }, singleLine = true, label = { Text(t("Category")) })
    OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), minLines = 3, label = { Text(t("Your message")) })
    OutlinedTextField(contact.value, { contact.value = it }, singleLine = true, label = { Text(t("Contact email (optional)")) })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(attachLog.value, { attachLog.value = it })
        Text(t("Attach activity log to feedback"))
    }
    if (message.value.isBlank()) Text(t("Type a message to enable Send — your activity log is attached automatically."))
    Button(onClick = {
        scope.launch {
            val r = try {
                // Each text field is trimmed before sending. Any exception, whether from the
                // engine call or from a reply that is not JSON, becomes an empty JSONObject, so
                // optBoolean("ok") is false and the failure note shows an empty error.
                JSONObject(withContext(Dispatchers.IO) { PyEngine.feedback(category.value.trim(), message.value.trim(), contact.value.trim(), attachLog.value) })
            } catch (e: Exception) { JSONObject() }
            // Only a successful send clears the message. Category, contact and the checkbox keep
            // their values.
            if (r.optBoolean("ok")) { message.value = ""; s.note.value = t("Feedback sent, thanks!") }
            else s.note.value = tf("Feedback failed: {err}", "err" to r.optString("error"))
        }
    }, enabled = message.value.isNotBlank()) { Text(t("Send feedback")) }
    OutlinedButton(onClick = {
        scope.launch {
            // The engine replies {"ok":true,"text":…}; a reply that is not JSON is taken as the log itself.
            val log = try {
                // The outer catch turns a failing engine call into "", which then ends at "No log
                // yet".
                val raw = withContext(Dispatchers.IO) { PyEngine.logText() }
                try { JSONObject(raw).optString("text") } catch (_: Exception) { raw }
            } catch (_: Exception) { "" }
            // A blank log, including a JSON reply with no "text" field, sets a note instead of
            // opening an empty share.
            if (log.isBlank()) { s.note.value = t("No log yet"); return@launch }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, log)
            ctx.startActivity(Intent.createChooser(send, t("Share log")))
        }
    }) { Text(t("Share log")) }
}
