/*
 * Composes the Downloads tab as one lazy list: the links field with remote upload, Add and Check,
 * check results, bulk buttons, the filter row, search, a task count and the filtered task rows,
 * followed by the task dialogs. Adding goes through a shared addAll that starts each link in turn
 * and reports either the note a failure left or a count. Checking sets checking, runs runCheck and
 * fills checkResults, from which Add valid takes only the valid URLs.
 */
package link.proleech.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.proleech.android.ui.t
import link.proleech.android.ui.tf

/** Links field, add / check, the bulk buttons, filter and search, then one row per task. */
@Composable
internal fun HomeScreenDownloadsTab(
    s: HomeScreenState,
    scope: CoroutineScope,
    importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    val ctx = LocalContext.current
    val buttons = remember(scope, ctx) { HomeButtonsRow(scope, ctx, s.connected, s.note) }
    val filterRow = remember(importLauncher, exportLauncher) {
        HomeFilterRowContent(importLauncher, exportLauncher, s.connected, s.tasks, s.filterMenuOpen, s.filterBy)
    }
    // Each link goes through startDownload; a failure leaves its note, otherwise the count shows.
    val addAll: (List<String>, String) -> Unit = { urls, okNote ->
        scope.launch {
            // Cleared first so that a note left after the loop can only come from one of these
            // downloads.
            s.note.value = ""
            for (u in urls) startDownload(ctx, u, s.remoteUpload.value, s.note)
            // For example three links with no failure show "Added 3 link(s)"; if any failure set a
            // note, that note stays instead.
            if (s.note.value.isBlank()) s.note.value = okNote
        }
    }
    val q = s.search.value
    // filterBy "all" keeps every status; otherwise the status must contain the filter text,
    // ignoring case. A blank search keeps every task, otherwise the filename or URL must contain
    // it, ignoring case.
    val shown = s.tasks.value.filter {
        (s.filterBy.value == "all" || it.optString("status").contains(s.filterBy.value, true)) &&
            (q.isBlank() || it.optString("filename").contains(q, true) || it.optString("url").contains(q, true))
    }
    LazyColumn(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(
                s.links.value, { s.links.value = it }, Modifier.fillMaxWidth(),
                label = { Text(t("Paste one or many debrid links")) }, minLines = 2,
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                Checkbox(s.remoteUpload.value, { s.remoteUpload.value = it }, Modifier.align(Alignment.CenterVertically))
                Text(t("Remote upload"), Modifier.align(Alignment.CenterVertically))
                // Links are split and the field is cleared before addAll launches, so the count
                // matches this paste.
                Button(onClick = {
                    val urls = splitLinks(s.links.value)
                    s.links.value = ""
                    addAll(urls, tf("Added {n} link(s)", "n" to urls.size))
                }, enabled = s.connected.value && s.links.value.isNotBlank()) { Text(t("Add & download")) }
                // checking is set on the click, which disables this button at once, before
                // runCheck starts.
                OutlinedButton(onClick = {
                    s.checking.value = true
                    scope.launch { runCheck(splitLinks(s.links.value), s.checkResults, s.checking) }
                }, enabled = s.connected.value && !s.checking.value && s.links.value.isNotBlank()) { Text(t("Check links")) }
            }
        }
        item { HomeScreenCheckResults(s, addAll) }
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(buttons) { Content() } } }
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(filterRow) { Content() } } }
        item {
            OutlinedTextField(s.search.value, { s.search.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("Search")) })
        }
        item {
            Text(tf("{total} task(s) · {active} active", "total" to s.tasks.value.size, "active" to s.tasks.value.count { it.optBoolean("active") }))
        }
        // The hint shows whenever nothing matches, whether the task list is empty or everything is
        // filtered out.
        if (shown.isEmpty()) item { HomeScreenEmptyListHint(s.tasks, s.filterBy, s.search) }
        // Keys pair the task id with its position, so rows with duplicate or missing ids still get
        // unique keys.
        itemsIndexed(shown, key = { i, it -> "${it.optString("id")}#$i" }) { _, row -> HomeScreenTaskRow(row, s, scope) }
    }
    HomeScreenTaskDialogs(s, scope)
}

/** While checking, a hint; after, "{n} valid · {bad} invalid" and Add valid. */
@Composable
private fun HomeScreenCheckResults(s: HomeScreenState, addAll: (List<String>, String) -> Unit) {
    // While checking, only the hint shows and earlier results stay hidden.
    if (s.checking.value) { Text(t("Checking links…")); return }
    val results = s.checkResults.value
    // No results, before any check or after Add valid, shows nothing.
    if (results.isEmpty()) return
    val valid = results.filter { it.optBoolean("valid") }.map { it.optString("url") }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Invalid is every result not marked valid; for example 5 results with 3 valid give "3
        // valid · 2 invalid".
        Text(tf("{n} valid · {bad} invalid", "n" to valid.size, "bad" to results.size - valid.size), Modifier.align(Alignment.CenterVertically))
        // The results and the links field are cleared before adding, so this row disappears once
        // clicked.
        Button(onClick = {
            s.checkResults.value = emptyList()
            s.links.value = ""
            addAll(valid, tf("Added {n} valid link(s)", "n" to valid.size))
        }, enabled = valid.isNotEmpty()) { Text(t("Add valid")) }
    }
}
