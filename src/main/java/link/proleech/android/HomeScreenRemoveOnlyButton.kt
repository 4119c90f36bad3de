/*
 * Shows a button labelled "Remove only" that clears removeTaskId and calls PyEngine.remove for
 * this id with false, unlike the "Delete files" button, which passes true.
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

@Composable internal fun HomeScreenRemoveOnlyButton(scope: CoroutineScope, id: String, removeTaskId: MutableState<String>) {
    // removeTaskId is emptied before the coroutine starts, and the engine call runs later on
    // Dispatchers.IO within the caller's scope.
    TextButton(onClick = {
        removeTaskId.value = ""
        scope.launch { withContext(Dispatchers.IO) { PyEngine.remove(id, false) } }
    }, content = { Text(t("Remove only")) })
}
