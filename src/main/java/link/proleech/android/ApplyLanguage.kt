/*
 * Switches the UI language: the engine is told the new code and asked in one call to translate
 * every key in Loc.keys, then the returned table replaces Loc's strings before the language state
 * and the "lang" pref are updated.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.Loc
import org.json.JSONArray
import org.json.JSONObject

/** Switches the engine's language and loads the UI's strings in it; the code is kept in prefs. */
suspend fun applyLanguage(prefs: SharedPreferences, currentLang: MutableState<String>, code: String) {
    val table = withContext(Dispatchers.IO) {
        PyEngine.setLanguage(code)
        // A reply without a "table" object yields an empty table.
        val j = JSONObject(PyEngine.trMany(JSONArray(Loc.keys).toString())).optJSONObject("table") ?: JSONObject()
        j.keys().asSequence().associateWith { j.optString(it) }
    }
    Loc.table = table
    Loc.lang = code
    currentLang.value = code
    prefs.edit().putString("lang", code).apply()
}

@Composable
fun languageMenuLabel(code: String, name: String) { Text("$name ($code)") }
