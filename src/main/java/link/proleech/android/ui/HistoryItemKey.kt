package link.proleech.android.ui

import org.json.JSONObject

/**
 * Key provider for the history list: looks up the item at an index and asks [key] for its key.
 */
class HistoryItemKey(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Items must be the list the LazyColumn counts; other indices throw.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
