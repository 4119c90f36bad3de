/*
 * Emits one dropdown item for each (code, name) pair in langs, in list order, and an empty list
 * emits none. A click closes the menu at once, then in a coroutine calls applyLanguage and
 * afterwards stores the code in currentLang and a note.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.proleech.android.ui.tf

@Composable
fun ColumnScope.LanguageMenuContent(
    langs: MutableState<List<Pair<String, String>>>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    langMenuOpen: MutableState<Boolean>,
    currentLang: MutableState<String>,
    note: MutableState<String>
) {
    langs.value.forEach { (code, name) ->
        val onClick: () -> Unit = remember(scope, prefs, code) {
            {
                langMenuOpen.value = false
                scope.launch {
                    // currentLang still holds the previous code here, because it is updated only
                    // after this call returns.
                    applyLanguage(prefs, currentLang, code)
                    currentLang.value = code
                    note.value = tf("Language: {code}", "code" to code)
                }
            }
        }

        DropdownMenuItem(
            text = { languageMenuLabel(code, name) },
            onClick = onClick
        )
    }
}
