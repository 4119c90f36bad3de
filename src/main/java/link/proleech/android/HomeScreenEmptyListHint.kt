package link.proleech.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

/**
 * The LazyItemScope receiver restricts calls to inside a lazy list item.
 */
@Composable
fun LazyItemScope.HomeScreenEmptyListHint(
    tasksState: MutableState<List<JSONObject>>,
    filterByState: MutableState<String>,
    searchState: MutableState<String>,
) {
    val tasks by tasksState
    // Delegated vars write straight into the caller's MutableState, so the reset below reaches the
    // filter state held by the caller.
    var filterBy by filterByState
    var searchInput by searchState
    // A non-empty list reaching this point means filters hid every row, so offer a reset; an empty
    // list has nothing to reveal.
    if (tasks.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The list is non-empty but the active filter, OR the search query,
            // can strip every row down to an empty filtered result. Without
            // this branch the user sees a blank tab with no indication of why.
            // Show a friendly hint and a CTA that resets BOTH filters.
            Text(
                tf(
                    "{n} task(s) hidden by filter",
                    "n" to tasks.size,
                ) +
                    " (Filter=\"${filterBy}\"" +
                    (if (searchInput.isNotBlank()) " / Search=\"${searchInput}\"" else "") +
                    ")",
            )
            Button(
                onClick = {
                    // Reset BOTH filters so the user sees something.
                    filterBy = "all"
                    searchInput = ""
                },
            ) {
                Text(t("Show all"))
            }
        }
    } else {
        Text(t("No downloads."))
    }
}
