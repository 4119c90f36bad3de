/*
 * No-argument callback passing the non-null orig string to onCopy; null throws.
 */
package link.proleech.android.ui

internal class HistoryCopyOrig(
    private val onCopy: (String) -> Unit,
    private val orig: String?,
) : () -> Unit {
    override fun invoke() { onCopy(orig!!) }
}
