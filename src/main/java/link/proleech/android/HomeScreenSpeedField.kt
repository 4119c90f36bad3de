/*
 * Shows an editable speed field backed by speedText and strips every non-digit from each edit
 * before storing it.
 */
package link.proleech.android

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import link.proleech.android.ui.t

/** Single-line speed text field of the HomeScreen UI that keeps only digits. */
internal class HomeScreenSpeedField(
    private val speedText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val text = speedText.value
        // The filter lambda is built once and reused. For input "12a3" it keeps 1, 2 and 3 and
        // stores "123", while input with no digits stores an empty string.
        val keepDigits: (String) -> Unit = remember {
            { value ->
                val sb = StringBuilder()
                for (char in value) {
                    // Character.isDigit also accepts Unicode digits from other scripts, not only
                    // ASCII 0 to 9.
                    if (Character.isDigit(char)) {
                        sb.append(char)
                    }
                }
                speedText.value = sb.toString()
            }
        }
        OutlinedTextField(
            text,
            keepDigits,
            label = { Text(t("Max speed (KB/s)")) },
            singleLine = true
        )
    }
}
