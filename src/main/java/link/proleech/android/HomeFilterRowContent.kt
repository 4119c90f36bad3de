/*
 * Renders the home screen's import, export and filter controls inside a flow row, driven entirely
 * by MutableState holders supplied by the caller. Clicks only write to those holders or launch the
 * given activity-result launchers, so any composable reading the same states recomposes when a
 * filter is picked or the menu toggles.
 */
package link.proleech.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import link.proleech.android.ui.t
import org.json.JSONObject

/**
 * Import / Export buttons and a "Filter By" dropdown.
 *
 * The filter button shows the currently selected filter and opens a
 * DropdownMenu with options: all, Downloading, Completed, Error, Paused, Queued, Ready, Dead.
 */

internal class HomeFilterRowContent(
    private val importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val connected: MutableState<Boolean>,
    private val tasks: MutableState<List<JSONObject>>,
    private val filterMenuOpen: MutableState<Boolean>,
    private val filterBy: MutableState<String>,
) {
    /**
     * FlowRowScope receiver means this can only be called inside a FlowRow's content, where the
     * three controls wrap as siblings.
     */
    @Composable
    fun FlowRowScope.Content() {
        OutlinedButton(
            onClick = { importLauncher.launch("text/*") },
            enabled = connected.value,
            content = { Text(t("Import .txt")) }
        )
        // Input here is a suggested file name; disabled while the tasks list is empty.
        OutlinedButton(
            onClick = { exportLauncher.launch("proleech_links.txt") },
            enabled = tasks.value.isNotEmpty(),
            content = { Text(t("Export .txt")) }
        )
        // Wrapping button and menu in one Box anchors the popup to the filter button.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Opening only flips filterMenuOpen; DropdownMenu reads it on the next recomposition.
            OutlinedButton(
                onClick = { filterMenuOpen.value = true },
                content = { FilterLabel(filterBy.value) },
            )
            DropdownMenu(
                expanded = filterMenuOpen.value,
                onDismissRequest = { filterMenuOpen.value = false }
            ) {
                // Each option's string is stored verbatim in filterBy, then the menu closes.
                listOf("all", "Downloading", "Completed", "Error", "Paused", "Queued", "Ready", "Dead").forEach { v ->
                    DropdownMenuItem(text = { FilterItemText(v) }, onClick = {
                        filterBy.value = v
                        filterMenuOpen.value = false
                    })
                }
            }
        }
    }
}
