/*
 * Serializes the URLs as a JSON array string, for example ["a","b"], and returns
 * PyEngine.checkLinks's raw reply, computed on the IO dispatcher.
 */
package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import link.proleech.android.download.PyEngine

import org.json.JSONArray

suspend fun runCheckRequest(urls: List<String>): String = withContext(Dispatchers.IO) {
    PyEngine.checkLinks(JSONArray(urls).toString())
}
