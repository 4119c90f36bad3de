/*
 * Draws Rename and Remove buttons that only store the chosen device in caller-owned state, leaving
 * any dialog or action to the code that observes it.
 */
package link.proleech.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun FlowRowScope.RenameRemoveButtons(
    d: JSONObject,
    isThis: Boolean,
    renameId: MutableState<Int?>,
    renameText: MutableState<String>,
    removeId: MutableState<Int?>,
    removeIsThis: MutableState<Boolean>,
) {
    // A device with no id selects 0, since optInt falls back to zero; the current label prefills
    // the rename text.
    OutlinedButton(onClick = {
        renameId.value = d.optInt("id")
        renameText.value = d.optString("label")
    }) { Text(t("Rename")) }
    OutlinedButton(onClick = {
        removeId.value = d.optInt("id")
        removeIsThis.value = isThis
    }) { Text(t("Remove")) }
}
