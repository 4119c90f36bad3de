/*
 * A lambda from index to item type that returns null for every index.
 */
package link.proleech.android.ui

import org.json.JSONObject

private class TorrentsTabItemType(private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is ignored, but an out-of-range index still fails here.
        items[i]
        return null
    }
}
