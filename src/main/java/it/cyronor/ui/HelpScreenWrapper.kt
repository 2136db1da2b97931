package it.cyronor.ui

import androidx.compose.runtime.Composable

/** Calls HelpScreen with the stored back action. */
class HelpScreenWrapper(onBack: () -> Unit) {
    /**
     * This is fixed at construction and passed unchanged on every recomposition.
     */
    private val onBack: () -> Unit = onBack

    @Composable
    operator fun invoke() {
        HelpScreen(onBack)
    }
}
