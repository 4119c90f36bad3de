/*
 * Builds a speed handler that stores the row's id in speedTaskId and clears speedText for new
 * input.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun homeScreenSpeedAction(
    row: JSONObject,
    speedTaskId: MutableState<String>,
    speedText: MutableState<String>,
): () -> Unit = { speedTaskId.value = row.optString("id"); speedText.value = "" }
