/*
 * Starts the Python engine with the entered credentials and returns its account string.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import link.proleech.android.download.PyEngine

suspend fun homeScreenConnectRes(
    extDir: String,
    usernameState: MutableState<String>,
    apiKeyState: MutableState<String>,
): String {
    // Only the values passed here are trimmed; the state holders keep any surrounding whitespace.
    PyEngine.startEngine(extDir, "", usernameState.value.trim(), apiKeyState.value.trim())
    return PyEngine.account()
}
