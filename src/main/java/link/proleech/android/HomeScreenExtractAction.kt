/*
 * Builds an extract handler that reads the row's id when invoked and passes it to
 * homeScreenExtract, along with the caller's extracting set, scope, note, extractPwId and
 * extractPwText states.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun homeScreenExtractAction(
    row: JSONObject,
    extracting: MutableSet<String>,
    scope: CoroutineScope,
    note: MutableState<String>,
    extractPwId: MutableState<String>,
    extractPwText: MutableState<String>,
): () -> Unit = {
    val id = row.optString("id")
    homeScreenExtract(extracting, scope, note, extractPwId, extractPwText, id)
}
