/*
 * Shows five outlined buttons inside a caller's flow row. Each button launches a coroutine on the
 * supplied scope to start, pause, resume, check or prune downloads. The caller owns the two shared
 * states: connected enables the start button and note receives the count of removed dead links.
 * The resume, check and removal engine calls are moved to Dispatchers.IO, and the work after them
 * returns to the scope's dispatcher.
 */
package link.proleech.android

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
class HomeButtonsRow(
    private val scope: CoroutineScope,
    private val context: Context,
    private val connected: MutableState<Boolean>,
    private val note: MutableState<String>
) {
    @Composable
    fun FlowRowScope.Content() {
        // Only this button reads connected.value, so a change to it recomposes and toggles this
        // button alone; the other buttons stay enabled.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Unlike the resume, check and removal calls, this call and the pause call run
                    // on the scope's own dispatcher.
                    startDownloads(context)
                }
            },
            enabled = connected.value
        ) {
            Text(t("Start all"))
        }

        OutlinedButton(
            onClick = {
                scope.launch {
                    pauseDownloads()
                }
            }
        ) {
            Text(t("Pause all"))
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        resumeDownloads()
                    }
                    // The service starts only after the resume returns; if the resume
                    // throws, the coroutine ends and the service is not started.
                    DownloadService.start(context)
                }
            }
        ) {
            Text(t("Resume all"))
        }

        OutlinedButton(
            onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        // The check's return value is discarded, so nothing in this row changes
                        // when it finishes.
                        PyEngine.checkAll()
                    }
                }
            }
        ) {
            Text(t("Dead link checker"))
        }

        OutlinedButton(
            onClick = {
                scope.launch {
                    val res = withContext(Dispatchers.IO) {
                        PyEngine.removeDead()
                    }
                    // A reply that is not valid JSON gives 0, as does a reply with no removed key;
                    // for example, {"removed":3} yields 3.
                    val removed = try { JSONObject(res).optInt("removed", 0) } catch (_: Exception) { 0 }
                    note.value = tf("Removed {n} dead link(s)", "n" to removed)
                }
            }
        ) {
            Text(t("Remove Dead Links"))
        }
    }
}
