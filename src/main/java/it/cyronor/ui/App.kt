package it.cyronor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.viewModel
import it.cyronor.viewmodel.TreniViewModel

/**
 * Root of the app: the theme follows isDarkTheme, the text scale follows fontSizeOption, and
 * CyroNorAppTheme (case 0) runs MaterialTheme around the screen.
 */
@Composable
fun CyroNorApp(vm: TreniViewModel = viewModel()) {
    val state = vm.state.collectAsState()
    val dark = state.value.isDarkTheme
    if (C.dark != dark) C.dark = dark
    val scheme = colorSchemeFor(dark)
    val density = LocalDensity.current
    val scaled = Density(density.density, density.fontScale * state.value.fontSizeOption.scale)
    CompositionLocalProvider(LocalDensity provides scaled) {
        CyroNorAppTheme(scheme, vm, state, 0).invoke(currentComposer, 0)
    }
}
