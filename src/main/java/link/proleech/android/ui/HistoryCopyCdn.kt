/*
 * No-argument callback passing the non-null cdn string to onCopy; null throws.
 */
package link.proleech.android.ui

internal class HistoryCopyCdn(
    private val onCopy: (String) -> Unit,
    private val cdn: String?,
) : () -> Unit {
    override fun invoke() { onCopy(cdn!!) }
}
