package link.proleech.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import link.proleech.android.ui.t
import link.proleech.android.ui.tf

/** Under the tabs: the "quit when finished" countdown with Quit now, then the latest note. */
@Composable
internal fun HomeScreenStatusLine(s: HomeScreenState) {
    if (s.quitCountdown.value > 0) {
        Row(
            Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(t("All downloads finished") + " · " + tf("Quit in {n}s", "n" to s.quitCountdown.value))
            // 0 makes runQuitCountdown quit on its next step (unless work resumed).
            Button(onClick = { s.quitCountdown.value = 0 }) { Text(t("Quit now")) }
        }
    }
    if (s.note.value.isNotBlank()) Text(s.note.value, Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
}
