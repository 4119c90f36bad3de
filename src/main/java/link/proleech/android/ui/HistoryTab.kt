/*
 * Shows the user's download history one page at a time, with paging, reload, per-item actions and
 * single or bulk deletion behind a confirmation dialog. Page number, total pages, the item list
 * and the loading flag live in remembered state holders that the local load helper hands to
 * historyLoad. Selection and pending deletion are sets of item ids, and a non-empty pending set is
 * what makes the dialog appear. A confirmed delete calls PyEngine off the main thread, then prunes
 * the selection and reloads the current page.
 */
package link.proleech.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each item's text values are passed out through the callbacks, and errors from deletion go to
 * onNote; nothing here opens, copies or downloads on its own.
 */
@Composable
fun HistoryTab(
    connected: Boolean,
    onCopy: (String) -> Unit,
    onDownload: (String) -> Unit,
    onOpen: (String) -> Unit,
    onNote: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pageState = remember { mutableStateOf(1) }
    var page by pageState
    val totalPagesState = remember { mutableStateOf(1) }
    var totalPages by totalPagesState
    val itemsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var items by itemsState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Holds the "id" values of the items, not list positions, so a selection made on one page
    // remains while the user moves to other pages.
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }   // item ids
    val pendingDelete = remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Passes the MutableState holders rather than their current values, which gives historyLoad
    // access to the loading flag, the item list, the page and the total page count.
    suspend fun load(pageNum: Int) = historyLoad(onNote, loadingState, itemsState, pageState, totalPagesState, pageNum)

    // Keyed on connected, so it runs again each time the flag changes; it loads page 1 only when
    // the flag becomes true, and it leaves the list as it is when the flag turns false.
    LaunchedEffect(connected) { if (connected) load(1) }

    if (pendingDelete.value.isNotEmpty()) {
        // The set is captured here because the confirm handler clears pendingDelete before its
        // coroutine starts, and the coroutine still needs the ids.
        val ids = pendingDelete.value
        AlertDialog(
            onDismissRequest = { pendingDelete.value = emptySet() },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = emptySet()
                    scope.launch {
                        val obj = try {
                            // The ids are joined with commas, so {3, 7} becomes "3,7", and the
                            // call runs on the IO dispatcher. Any exception, including a reply
                            // that is not valid JSON, turns into an empty object, which takes the
                            // error branch below.
                            JSONObject(withContext(Dispatchers.IO) { PyEngine.myDownloadsDelete(ids.joinToString(",")) })
                        } catch (e: Exception) { JSONObject() }
                        // An empty or failed reply has no "ok", so optBoolean gives false and the
                        // note shows an empty error text.
                        if (obj.optBoolean("ok")) {
                            // clean selection, then reload the page
                            selected.value = selected.value - ids
                            load(page)
                        } else {
                            onNote(tf("Delete error: {err}", "err" to obj.optString("error")))
                        }
                    }
                }) { Text(t("Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = emptySet() }) { Text(t("Cancel")) }
            },
            title = { Text(if (ids.size == 1) t("Delete this item?") else tf("Delete {n} item(s)?", "n" to ids.size)) },
        )
    }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        if (!connected) {
            Text(t("Connect in the Account tab first."))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { scope.launch { load(page - 1) } },
                    enabled = page > 1 && !loading) { Text("‹ Prev") }
                // While a load is running, this label replaces the page counter, for example "Page
                // 2/5".
                Text(if (loading) t("Loading…") else tf("Page {page}/{total}", "page" to page, "total" to totalPages))
                OutlinedButton(onClick = { scope.launch { load(page + 1) } },
                    enabled = page < totalPages && !loading) { Text("Next ›") }
                OutlinedButton(onClick = { scope.launch { load(1) } },
                    enabled = !loading) { Text(t("Reload")) }
                if (selected.value.isNotEmpty()) {
                    // Hands over the whole selection, which can include ids picked on other pages,
                    // so the dialog title counts all of them.
                    Button(onClick = { pendingDelete.value = selected.value }) {
                        Text("${t("Delete")} ${selected.value.size}")
                    }
                }
            }

            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The placeholder also shows before the first load finishes, because the list
                // starts empty.
                if (items.isEmpty()) item { Text(t("No downloads yet.")) }
                // Keys join the id with the index, so id 42 at index 3 gives "42#3". Items that
                // share an id, or that lack one and so read as 0, still get keys that differ,
                // which LazyColumn requires.
                itemsIndexed(items, key = { i, it -> "${it.optInt("id")}#$i" }) { _, it ->
                    val id = it.optInt("id")
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Checkbox(
                                    checked = id in selected.value,
                                    onCheckedChange = { c ->
                                        selected.value = if (c) selected.value + id else selected.value - id
                                    },
                                )
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    val begot = it.optBoolean("begot")
                                    // The chip has an empty onClick, so it only marks an item as
                                    // cached.
                                    if (begot) AssistChip(onClick = {},
                                        label = { Text(t("begot (cached)")) })
                                    Text(it.optString("filename").ifEmpty { "—" }, fontWeight = FontWeight.Medium)
                                    // An empty "path" falls back to "rel_dir", and the line is
                                    // left out when both are empty; the link below uses
                                    // "original_url" and "original_link" the same way.
                                    val loc = it.optString("path").ifEmpty { it.optString("rel_dir") }
                                    if (loc.isNotEmpty()) Text("📁 $loc", fontSize = 12.sp)
                                    val url = it.optString("original_url").ifEmpty { it.optString("original_link") }
                                    if (url.isNotEmpty()) Text("🔗 $url", fontSize = 11.sp)
                                    val drv = it.optString("filedrive_link")
                                    // Copy and Download are offered only when the item has a
                                    // "filedrive_link", and both hand that link to the parent.
                                    if (drv.isNotEmpty()) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                            OutlinedButton(onClick = { onCopy(drv) }) { Text(t("Copy")) }
                                            OutlinedButton(onClick = { onDownload(drv) }) { Text(t("Download")) }
                                        }
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        val local = it.optString("local_path")
                                        if (local.isNotEmpty()) {
                                            OutlinedButton(onClick = { onOpen(local) }) { Text(t("Open")) }
                                        }
                                        // Single-item delete goes through the same dialog with a
                                        // set of one, which switches its title to the singular
                                        // wording.
                                        TextButton(onClick = { pendingDelete.value = setOf(id) },
                                            colors = ButtonDefaults.textButtonColors(
                                                contentColor = MaterialTheme.colorScheme.error)) {
                                            Text(t("Delete"))
                                        }
                                    }

                                    // The expected count is shown only when "declared_count" is
                                    // positive. For example, count 3 with declared 5 reads "3/5
                                    // file(s)", while a missing declared count reads "3 file(s)".
                                    if (it.optBoolean("is_folder")) {
                                        AssistChip(
                                            onClick = {},
                                            label = {
                                                val got = it.optInt("count")
                                                val expected = it.optInt("declared_count")
                                                Text(
                                                    if (expected > 0) tf("📁 Folder: {got}/{expected} file(s)",
                                                        "got" to got, "expected" to expected)
                                                    else tf("📁 Folder: {got} file(s)", "got" to got)
                                                )
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
