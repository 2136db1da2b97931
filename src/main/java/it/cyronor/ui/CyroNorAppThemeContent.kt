package it.cyronor.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState

/** The content of the MaterialTheme call in CyroNorAppTheme: the whole screen. */
@Suppress("unused")
class CyroNorAppThemeContent(
    private val vm: TreniViewModel,
    private val state: State<UiState>,
    private val classId: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        runComposable(composer) { CyroNorScreen(vm, state.value) }
    }
}
