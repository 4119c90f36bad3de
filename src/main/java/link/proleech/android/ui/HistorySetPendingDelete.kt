/*
 * Callback that replaces pendingDelete with a set holding only this id, discarding any earlier
 * entries.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState

internal class HistorySetPendingDelete(
    private val id: Int,
    private val pendingDelete: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = setOf(id)
    }
}
