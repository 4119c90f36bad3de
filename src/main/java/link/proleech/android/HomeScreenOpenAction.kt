/*
 * Builds an open handler that passes the row's path, or an empty string when absent, to
 * homeScreenOpenFile.
 */
package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun homeScreenOpenAction(row: JSONObject, context: Context, note: MutableState<String>): () -> Unit = {
    val path = row.optString("path")
    homeScreenOpenFile(context, note, path)
}
