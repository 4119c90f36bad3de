/*
 * Builds a remove handler that only stores the row's id in removeTaskId and deletes nothing
 * itself.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun homeScreenRemoveAction(row: JSONObject, removeTaskId: MutableState<String>): () -> Unit = {
    val id = row.optString("id")
    removeTaskId.value = id
}
