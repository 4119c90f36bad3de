package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t

@Composable internal fun MainActivityKtHomeScreen22(scope: kotlinx.coroutines.CoroutineScope, id: String, removeTaskId: androidx.compose.runtime.MutableState<String>) {
    // Passes true to PyEngine.remove, unlike Remove only. removeTaskId is cleared at once, before
    // the IO removal finishes.
    TextButton(onClick = {
                    removeTaskId.value = ""
                    scope.launch { withContext(Dispatchers.IO) { PyEngine.remove(id, true) } }
                }, content = { Text(t("Delete files")) })
}
