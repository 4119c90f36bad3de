package link.proleech.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import link.proleech.android.ui.t

/** The filter button's label: the chosen filter. */
@Composable
internal fun FilterLabel(v: String) { Text(t("Filter") + ": " + t(v) + " ▾") }

/** One entry of the filter menu. */
@Composable
internal fun FilterItemText(v: String) { Text(t(v)) }
