/*
 * Builds a "host · used" label from the host JSON and gives the favicon URL to Coil's
 * SubcomposeAsyncImage, which picks a slot by load state. The loading and error slots pass the
 * same chip to HostFaviconLoading and HostFaviconError. The success slot draws a 20 dp icon to the
 * left of the chip. Missing fields come out as empty strings from optString.
 */
package link.proleech.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import org.json.JSONObject

/** A used host: its favicon beside a chip with the host name and traffic; the chip alone while the icon loads or fails. */
@Composable
internal fun HostChip(host: JSONObject) {
    val label = host.optString("host") + " · " + host.optString("used")
    // The chip is a lambda so every slot can place the same chip. Its onClick does nothing, so it
    // is for display only.
    val chip: @Composable () -> Unit = { AssistChip(onClick = {}, label = { Text(label) }) }
    SubcomposeAsyncImage(
        model = host.optString("favicon"),
        contentDescription = host.optString("host"),
        loading = { HostFaviconLoading(chip)(this, it) },
        error = { HostFaviconError(chip)(this, it) },
        success = {
            val image = this
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                image.SubcomposeAsyncImageContent(Modifier.size(20.dp))
                chip()
            }
        },
    )
}
