/*
 * Builds a reorder handler that launches a coroutine in the given scope and calls PyEngine.move on
 * the IO dispatcher with the row's id and the delta.
 */
package link.proleech.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONObject

/**
 * runCatching discards any exception thrown by move, so the UI receives no error.
 */
fun homeScreenMoveAction(scope: CoroutineScope, row: JSONObject): (Int) -> Unit = { delta ->
    scope.launch { runCatching { withContext(Dispatchers.IO) { PyEngine.move(row.optString("id"), delta) } } }
}
