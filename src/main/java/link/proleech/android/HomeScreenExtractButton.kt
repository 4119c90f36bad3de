/*
 * Shows a text button that takes a snapshot of the pending extraction id and password text. It
 * clears the id and passes the snapshot to extract, along with the shared scope, in-progress set
 * and note state.
 */
package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

@Composable
fun HomeScreenExtractButton(
    extracting: MutableSet<String>,
    scope: CoroutineScope,
    extractPwId: MutableState<String>,
    extractPwText: MutableState<String>,
    note: MutableState<String>,
) {
    TextButton(
        onClick = {
            val pwId = extractPwId.value
            val pwText = extractPwText.value
            extractPwId.value = ""
            extract(extracting, scope, note, extractPwId, extractPwText, pwId, pwText)
        },
    ) { Text(stringResource(R.string.btn_extract)) }
}
