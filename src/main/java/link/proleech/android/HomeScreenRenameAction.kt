/*
 * Builds a rename handler that stores the row's id in renameTaskId and prefills renameText with
 * its current filename.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun homeScreenRenameAction(
    row: JSONObject,
    renameTaskId: MutableState<String>,
    renameText: MutableState<String>,
): () -> Unit = {
    renameTaskId.value = row.optString("id"); renameText.value = row.optString("filename")
}
