/*
 * No-argument callback passing the non-null direct string to onCopy; null throws.
 */
package link.proleech.android.ui

internal class HistoryCopyDirect(
    private val onCopy: (String) -> Unit,
    private val direct: String?,
) : () -> Unit {
    override fun invoke() { onCopy(direct!!) }
}
