/*
 * Renders one history entry, taken from a shared list of JSON objects, into a lazy list item slot.
 * Selection and deletion don't change the list; they add or remove the entry's id in the two
 * MutableState sets passed in, which the caller owns and can observe. The link buttons pass the
 * chosen URL string to the copy, download or open callbacks. Entries whose id is missing or not
 * above zero are shown but cannot be selected or deleted. The index must be within items.
 */
package link.proleech.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One history row, rendered inside the LazyColumn item slot: a selection checkbox with the file
 * name, a size and date line, and buttons to copy the links, download, open or delete the entry.
 */
class HistoryItemContent(
    private val items: List<JSONObject>,
    private val selected: MutableState<Set<Int>>,
    private val onCopy: (String) -> Unit,
    private val onDownload: (String) -> Unit,
    private val onOpen: (String) -> Unit,
    private val pendingDelete: MutableState<Set<Int>>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // optInt yields 0 when "id" is absent or not numeric, so such entries get id 0 and fail
        // the itemId > 0 checks below.
        val itemId = item.optInt("id")
        Column(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(2.dp),
            Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling assigns a new set built with plus or minus rather than changing the old
                // one, so the state holds a new value; adding an id already present leaves the
                // contents unchanged. The handler is remembered per itemId, so it is reused across
                // recompositions for the same entry.
                Checkbox(
                    checked = itemId > 0 && selected.value.contains(itemId),
                    onCheckedChange = remember(itemId) {
                        { checked: Boolean ->
                            selected.value =
                                if (checked) selected.value + itemId else selected.value - itemId
                        }
                    },
                    enabled = itemId > 0
                )
                // A missing or whitespace-only filename falls back to the translated placeholder.
                Text(
                    text = item.optString("filename").ifBlank { t("(no name)") },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Fields are joined as they come, so missing values leave only the separator around
            // them.
            Text(
                text = item.optString("filesize") + " · " + item.optString("date")
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val directLink = item.optString("direct_link")
                val cdnLink = item.optString("cdn_link")
                val originalLink = item.optString("original_link")
                // Each copy button appears only for a non-blank link; its click lambda is rebuilt
                // only when the callback or that link changes.
                if (directLink.isNotBlank()) {
                    OutlinedButton(
                        onClick = remember(onCopy, directLink) { { onCopy(directLink) } }
                    ) {
                        Text(t("Copy direct"))
                    }
                }
                if (cdnLink.isNotBlank()) {
                    OutlinedButton(
                        onClick = remember(onCopy, cdnLink) { { onCopy(cdnLink) } }
                    ) {
                        Text(t("Copy CDN"))
                    }
                }
                if (originalLink.isNotBlank()) {
                    OutlinedButton(
                        onClick = remember(onCopy, originalLink) { { onCopy(originalLink) } }
                    ) {
                        Text(t("Copy original"))
                    }
                }
                // Download and open use the original link, falling back to the direct link.
                val link = if (originalLink.isNotBlank()) originalLink else directLink
                // With original blank and direct "x", both Download and Open pass "x"; with both
                // links blank, neither button is shown.
                if (link.isNotBlank()) {
                    OutlinedButton(
                        onClick = remember(onDownload, link) { { onDownload(link) } }
                    ) {
                        Text(t("Download"))
                    }
                }
                if (link.isNotBlank()) {
                    OutlinedButton(
                        onClick = remember(onOpen, link) { { onOpen(link) } }
                    ) {
                        Text(t("Open"))
                    }
                }
                val canDelete = itemId > 0
                // Delete is always shown but disabled for ids not above zero. It doesn't touch
                // items or selected; it only adds the id to the shared pendingDelete set.
                OutlinedButton(
                    onClick = remember(itemId) {
                        { pendingDelete.value = pendingDelete.value + itemId }
                    },
                    enabled = canDelete
                ) {
                    Text(t("Delete"))
                }
            }
        }
    }
}
