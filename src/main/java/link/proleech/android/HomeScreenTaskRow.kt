/*
 * Draws one task card from a JSON row: the file name or URL, a status line with percent and
 * optional speed, a progress bar, and a wrapping row of action buttons. Which command button
 * appears depends on the status text and the engine's "working" flag. The other actions come from
 * helper factories that receive the shared state, such as s.speedTaskId, s.renameTaskId and
 * s.removeTaskId. HomeScreenTaskDialogs opens a dialog whenever one of those is non-blank.
 */
package link.proleech.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import link.proleech.android.ui.t
import org.json.JSONObject

/** One task: name, status and speed, progress, and its actions. */
@Composable
internal fun HomeScreenTaskRow(row: JSONObject, s: HomeScreenState, scope: CoroutineScope) {
    val ctx = LocalContext.current
    val status = row.optString("status")
    // A case-insensitive substring test, so "Completed" and "complete" both count as done.
    val done = status.contains("complet", true)
    val cmd = homeScreenCmdAction(row, scope, ctx)
    val move = homeScreenMoveAction(scope, row)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank filename falls back to the URL, and long text is cut to one line with an
            // ellipsis.
            Text(row.optString("filename").ifBlank { row.optString("url") }, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val speed = row.optLong("speed")
            // A missing, zero or negative speed (optLong gives 0) drops the speed part. speedText
            // shows 1,572,864 as "1.5 MB/s" and 512,000 as "500 KB/s".
            Text(status + " · " + row.optInt("percent") + "%" + if (speed > 0) " · " + speedText(speed) else "")
            // Percent is clamped before scaling: 42 gives 0.42, 150 gives a full bar, and -3 gives
            // an empty one.
            LinearProgressIndicator(progress = { row.optInt("percent").coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The engine's "working" flag beats the status text; a finished task has no command.
                when {
                    done -> {}
                    row.optBoolean("working") -> OutlinedButton(onClick = { cmd("pause") }) { Text(t("Pause")) }
                    // Case order matters: a status containing both "paus" and "error" gets Resume,
                    // and any status that matches nothing gets Start.
                    status.contains("paus", true) -> OutlinedButton(onClick = { cmd("resume") }) { Text(t("Resume")) }
                    status.contains("error", true) || status.contains("dead", true) ->
                        OutlinedButton(onClick = { cmd("retry") }) { Text(t("Retry")) }
                    else -> OutlinedButton(onClick = { cmd("start") }) { Text(t("Start")) }
                }
                OutlinedButton(onClick = homeScreenCopyAction(row, ctx, s.note)) { Text(t("Copy")) }
                OutlinedButton(onClick = homeScreenSpeedAction(row, s.speedTaskId, s.speedText)) { Text(t("Speed")) }
                // Unzip appears only for finished tasks whose filename ends in .zip, in any letter
                // case.
                if (done && row.optString("filename").endsWith(".zip", true)) {
                    OutlinedButton(onClick = homeScreenExtractAction(row, s.extracting, scope, s.note, s.extractPwId, s.extractPwText)) { Text(t("Unzip")) }
                }
                if (done) OutlinedButton(onClick = homeScreenOpenAction(row, ctx, s.note)) { Text(t("Open")) }
                OutlinedButton(onClick = homeScreenRenameAction(row, s.renameTaskId, s.renameText)) { Text(t("Rename")) }
                // ▲ passes -1 and ▼ passes +1 to the move action. Both show on every row, whatever
                // its place in the list.
                TextButton(onClick = { move(-1) }) { Text("▲") }
                TextButton(onClick = { move(1) }) { Text("▼") }
                OutlinedButton(onClick = homeScreenRemoveAction(row, s.removeTaskId)) { Text(t("Remove")) }
            }
        }
    }
}

/** Bytes per second as "1.5 MB/s" or "500 KB/s". */
private fun speedText(bps: Long): String =
    if (bps >= 1_048_576) "%.1f MB/s".format(bps / 1048576.0) else "%.0f KB/s".format(bps / 1024.0)
