package link.proleech.android

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable internal fun MainActivityKtHomeScreen20(extractPwText: androidx.compose.runtime.MutableState<String>) {
    // Single-line masked field; every edit is written straight back to extractPwText.
    OutlinedTextField(
                    value = extractPwText.value,
                    onValueChange = { extractPwText.value = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
}
