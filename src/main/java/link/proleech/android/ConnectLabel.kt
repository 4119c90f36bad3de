/*
 * Shows the connect button's label: "Refresh" while connected holds true, otherwise "Connect",
 * each passed through t first.
 */
package link.proleech.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import link.proleech.android.ui.t

@Composable
internal fun RowScope.ConnectLabel(connected: MutableState<Boolean>) { Text(t(if (connected.value) "Refresh" else "Connect")) }
