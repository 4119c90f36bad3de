package link.proleech.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.proleech.android.ui.t

/** Extracts a finished archive; the engine asks for the password when it needs one. */
fun homeScreenExtract(
    extracting: MutableSet<String>, scope: CoroutineScope, note: MutableState<String>,
    extractPwId: MutableState<String>, extractPwText: MutableState<String>, id: String,
) = extract(extracting, scope, note, extractPwId, extractPwText, id, "")

fun extract(
    extracting: MutableSet<String>, scope: CoroutineScope, note: MutableState<String>,
    extractPwId: MutableState<String>, extractPwText: MutableState<String>, id: String, password: String,
) {
    // extractFile takes the id out of the set when it ends.
    if (!extracting.add(id)) { note.value = t("Already extracting…"); return }
    scope.launch { extractFile(id, extracting, password, extractPwId, extractPwText, note) }
}
