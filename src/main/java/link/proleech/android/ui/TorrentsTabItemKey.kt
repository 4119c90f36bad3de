/*
 * Turns a key function over an index and its item into a lambda that takes only the index.
 */
package link.proleech.android.ui

import org.json.JSONObject

private class TorrentsTabItemKey(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * An index outside items fails here.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
