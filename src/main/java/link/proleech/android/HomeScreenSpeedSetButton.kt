/*
 * The Set button of the per-task speed dialog. It reads the dialog's task id and typed KB/s,
 * closes the dialog by blanking the id, then sends the limit to the engine off the main thread and
 * reports it in the note. Empty or non-numeric text becomes 0, which the note shows as unlimited.
 */
package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf

@Composable internal fun HomeScreenSpeedSetButton(scope: CoroutineScope, speedTaskId: MutableState<String>, speedText: MutableState<String>, note: MutableState<String>) {
    TextButton(
        content = { Text(t("Set")) },
        onClick = {
            val id = speedTaskId.value
            val kb = speedText.value.toIntOrNull() ?: 0
            speedTaskId.value = ""
            scope.launch {
                // id and kb were copied before the launch, so blanking speedTaskId above does not
                // change what is sent.
                withContext(Dispatchers.IO) { PyEngine.setTaskSpeed(id, kb) }
                val label = if (kb == 0) t("unlimited") else "$kb KB/s"
                note.value = tf("Per-task speed: {speed}", "speed" to label)
            }
        },
    )
}
