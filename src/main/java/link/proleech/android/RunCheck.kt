/*
 * Sends the URLs through runCheckRequest, turns the reply's "results" array into a list of JSON
 * objects stored in checkResults, then sets the checking flag to false.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

suspend fun runCheck(
    urls: List<String>,
    checkResults: MutableState<List<JSONObject>>,
    checking: MutableState<Boolean>
) {
    // A failed request or unparsable reply yields an empty result list.
    val r = try {
        JSONObject(runCheckRequest(urls))
    } catch (e: Exception) {
        JSONObject()
    }
    // A missing "results" key, or one that is not an array, gives an empty array and so an empty
    // result list.
    val arr = r.optJSONArray("results") ?: JSONArray()
    checkResults.value = (0 until arr.length()).map { arr.getJSONObject(it) }
    checking.value = false
}
