/*
 * Builds a handler that forwards each string action, with the row's id (empty when absent), to
 * homeScreenCmd.
 */
package link.proleech.android

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun homeScreenCmdAction(row: JSONObject, scope: CoroutineScope, context: Context): (String) -> Unit = { action ->
    val id = row.optString("id")
    homeScreenCmd(scope, context, id, action)
}
