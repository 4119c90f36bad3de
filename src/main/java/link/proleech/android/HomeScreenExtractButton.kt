package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import link.proleech.android.ui.t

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
    ) { Text(t("Extract")) }
}
