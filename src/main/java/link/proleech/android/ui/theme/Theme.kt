/*
 * Wraps composable content in MaterialTheme with a dark or light color scheme chosen by darkTheme,
 * which defaults to the system setting; each scheme sets only primary, background and surface,
 * leaving other roles at library defaults.
 */
package link.proleech.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand accent, same color in light & dark.
private val Accent = Color(0xFF3D7EFF)

private val DarkColors = darkColorScheme(
    primary = Accent,
    background = Color(0xFF1E1F22),
    surface = Color(0xFF2B2D31),
)

private val LightColors = lightColorScheme(
    primary = Accent,
    background = Color(0xFFF5F6F8),
    surface = Color(0xFFFFFFFF),
)

@Composable
fun ProLeechTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both schemes are built once at file level, so switching darkTheme only swaps which one is
    // passed.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
