package it.cyronor.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The app's palette. The getters follow [dark], which CyroNorApp sets from the state; it is a
 * snapshot state, so composables and draw blocks that read a colour are redrawn when it flips.
 */
object C {
    var dark by mutableStateOf(false)

    private fun pick(light: Long, night: Long) = Color(if (dark) night else light)

    val text get() = pick(0xFF1C1C22, 0xFFE8E8EE)
    val muted get() = pick(0xFF6B6B76, 0xFF9C9CA8)
    val accent get() = pick(0xFF1565C0, 0xFF64B5F6)
    val red get() = pick(0xFFC62828, 0xFFEF5350)
    val orange get() = pick(0xFFE65100, 0xFFFFA726)
    val green get() = pick(0xFF2E7D32, 0xFF66BB6A)
    val border get() = pick(0xFFD2D2DA, 0xFF3A3A46)
    val bg get() = pick(0xFFF4F4F7, 0xFF121217)
    val card get() = pick(0xFFFFFFFF, 0xFF1E1E26)
}

// Built from C after C.dark is set, so the material components match the palette.
internal fun colorSchemeFor(dark: Boolean): ColorScheme = if (dark) {
    darkColorScheme(
        primary = C.accent, onPrimary = Color.Black, background = C.bg, onBackground = C.text,
        surface = C.card, onSurface = C.text, surfaceVariant = C.card, onSurfaceVariant = C.muted,
        outline = C.border, error = C.red,
    )
} else {
    lightColorScheme(
        primary = C.accent, onPrimary = Color.White, background = C.bg, onBackground = C.text,
        surface = C.card, onSurface = C.text, surfaceVariant = C.card, onSurfaceVariant = C.muted,
        outline = C.border, error = C.red,
    )
}
