package it.cyronor.ui

import androidx.compose.runtime.Composable

/** Shows a help text resource as body (kind 0) or as title (any other kind). */
class HelpTextLambda(textRes: Int, kind: Int) {
    private val textRes: Int = textRes
    private val kind: Int = kind

    @Composable
    operator fun invoke() {
        // Only 0 selects the body style. Every other value, including negatives, renders a title.
        when (kind) {
            0 -> {
                HelpBody(textRes)
            }
            else -> {
                HelpTitle(textRes)
            }
        }
    }
}
