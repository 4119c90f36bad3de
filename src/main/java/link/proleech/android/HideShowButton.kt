/*
 * Flips a caller-owned boolean on each tap and labels the button from its current value.
 */
package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import link.proleech.android.ui.t

@Composable
internal fun HideShowButton(showKey: MutableState<Boolean>) {
    // Reads "Hide" while showKey is true and "Show" after toggling it to false.
    TextButton(onClick = { showKey.value = !showKey.value }) { Text(t(if (showKey.value) "Hide" else "Show")) }
}
