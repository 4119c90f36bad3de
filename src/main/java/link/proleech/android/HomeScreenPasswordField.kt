/*
 * A masked password input whose text lives in the caller's extractPwText state, which the
 * archive-password dialog also passes to its confirm button.
 */
package link.proleech.android

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable internal fun HomeScreenPasswordField(extractPwText: MutableState<String>) {
    // Single-line masked field; every edit is written straight back to extractPwText.
    OutlinedTextField(
        value = extractPwText.value,
        onValueChange = { extractPwText.value = it },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}
