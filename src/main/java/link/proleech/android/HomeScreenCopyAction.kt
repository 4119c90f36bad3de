/*
 * Builds a copy handler that passes the row's direct_link to homeScreenCopy, falling back to url
 * when direct_link is blank or missing.
 */
package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun homeScreenCopyAction(row: JSONObject, context: Context, note: MutableState<String>): () -> Unit = {
    val raw = row.optString("direct_link").ifBlank { row.optString("url") }
    homeScreenCopy(context, note, raw)
}
