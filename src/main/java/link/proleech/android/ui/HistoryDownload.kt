/*
 * No-argument callback passing the non-null dl string to onDownload; null throws.
 */
package link.proleech.android.ui

internal class HistoryDownload(
    private val onDownload: (String) -> Unit,
    private val dl: String?,
) : () -> Unit {
    override fun invoke() { onDownload(dl!!) }
}
