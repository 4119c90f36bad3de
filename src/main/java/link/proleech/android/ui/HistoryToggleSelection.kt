/*
 * Checkbox callback: true adds id to selected, false removes it, assigning a new set each time.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState

internal class HistoryToggleSelection(
    private val id: Int,
    private val selected: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + id else selected.value - id
    }
}
