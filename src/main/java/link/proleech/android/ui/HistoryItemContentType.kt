package link.proleech.android.ui

import org.json.JSONObject

/**
 * Content type provider for the history list; every item shares the same (null) content type.
 */
class HistoryItemContentType(private val items: List<JSONObject>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The result is unused; the lookup gives the same out-of-range failure as the key
        // provider.
        items[index]
        return null
    }
}
