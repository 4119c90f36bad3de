/*
 * Persists the selected tab index under "tab"; apply() writes asynchronously without blocking.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun saveTab(
    prefs: SharedPreferences,
    tab: MutableState<Int>
) {
    prefs.edit().putInt("tab", tab.value).apply()
}
