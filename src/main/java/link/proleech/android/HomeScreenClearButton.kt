/*
 * Shows a text button that clears the shared extraction id by setting it to an empty string.
 */
package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun HomeScreenClearButton(
    extractPwId: MutableState<String>,
) {
    TextButton(onClick = { extractPwId.value = "" }) { Text(stringResource(R.string.btn_clear)) }
}
