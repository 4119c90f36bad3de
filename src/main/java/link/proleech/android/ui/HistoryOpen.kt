/*
 * No-argument callback passing the non-null dl string to onOpen; null throws.
 */
package link.proleech.android.ui

internal class HistoryOpen(
    private val onOpen: (String) -> Unit,
    private val dl: String?,
) : () -> Unit {
    override fun invoke() { onOpen(dl!!) }
}
