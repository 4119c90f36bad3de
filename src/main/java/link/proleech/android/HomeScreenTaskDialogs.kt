/*
 * Shows up to four AlertDialogs (remove, per-task speed, archive password and rename), each keyed
 * on a task-id field of HomeScreenState. Writing an id opens a dialog, and every dismiss or cancel
 * writes "" back to close it. The remove, speed-set and rename buttons clear their id themselves
 * before their work finishes, so the dialog closes while the job runs in scope. Ids are
 * independent, so several dialogs can be composed at once.
 */
package link.proleech.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.proleech.android.ui.t

/** The per-task dialogs; each is open while its id state is non-blank. */
@Composable
internal fun HomeScreenTaskDialogs(s: HomeScreenState, scope: CoroutineScope) {
    if (s.removeTaskId.value.isNotBlank()) {
        // The id is read once per composition and shared by both buttons, since they clear the
        // state field that holds it.
        val id = s.removeTaskId.value
        AlertDialog(
            onDismissRequest = { s.removeTaskId.value = "" },
            title = { Text(t("Remove download?")) },
            confirmButton = { HomeScreenDeleteFilesButton(scope, id, s.removeTaskId) },
            dismissButton = {
                Row {
                    HomeScreenRemoveOnlyButton(scope, id, s.removeTaskId)
                    CancelButton { s.removeTaskId.value = "" }
                }
            },
        )
    }
    if (s.speedTaskId.value.isNotBlank()) {
        // remember keeps one field instance while the dialog stays open. Closing it drops the
        // instance, and reopening builds a new one.
        val field = remember { HomeScreenSpeedField(s.speedText) }
        AlertDialog(
            onDismissRequest = { s.speedTaskId.value = "" },
            title = { Text(t("Per-task speed limit")) },
            text = { Column { Text(t("KB/s (0 = unlimited)")); field() } },
            confirmButton = { HomeScreenSpeedSetButton(scope, s.speedTaskId, s.speedText, s.note) },
            dismissButton = { CancelButton { s.speedTaskId.value = "" } },
        )
    }
    if (s.extractPwId.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { s.extractPwId.value = "" },
            title = { Text(t("Archive password")) },
            text = { HomeScreenPasswordField(s.extractPwText) },
            confirmButton = { HomeScreenExtractButton(s.extracting, scope, s.extractPwId, s.extractPwText, s.note) },
            dismissButton = { HomeScreenClearButton(s.extractPwId) },
        )
    }
    // On confirm the id and the trimmed name are copied before the id is cleared, so the launched
    // rename still targets that task. isNotBlank on the button rules out whitespace-only text, so
    // the trimmed name is never empty.
    if (s.renameTaskId.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { s.renameTaskId.value = "" },
            title = { Text(t("Rename")) },
            text = { OutlinedTextField(s.renameText.value, { s.renameText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val id = s.renameTaskId.value
                    val name = s.renameText.value.trim()
                    s.renameTaskId.value = ""
                    scope.launch { HomeScreenRenameJob(name, id, s.note).run() }
                }, enabled = s.renameText.value.isNotBlank()) { Text(t("Rename")) }
            },
            dismissButton = { CancelButton { s.renameTaskId.value = "" } },
        )
    }
}

/**
 * Cancel only runs close, which each dialog uses to blank its own id.
 */
@Composable
private fun CancelButton(close: () -> Unit) { TextButton(onClick = close) { Text(t("Cancel")) } }
