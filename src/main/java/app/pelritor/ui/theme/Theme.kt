package app.pelritor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Fixed palettes with no dynamic colour, so the scheme depends only on the darkTheme argument.
 */
private val LightColors = lightColorScheme(primary = Color(0xFF2E7D32), secondary = Color(0xFF00695C))
private val DarkColors = darkColorScheme(primary = Color(0xFF81C784), secondary = Color(0xFF80CBC4))

/** The app's Material 3 theme: a light or a dark colour scheme, as the caller chooses. */
@Composable
fun PelriTorTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
