package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import link.proleech.android.ui.t

@Composable
fun HomeScreenClearButton(
    extractPwId: MutableState<String>,
) {
    // Only the id is cleared; the password text stays as it was.
    TextButton(onClick = { extractPwId.value = "" }) { Text(t("Clear")) }
}
