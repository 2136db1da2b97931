/*
 * Shows one of two icon buttons in the station search tab, chosen by kind.
 */
package it.cyronor.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import it.cyronor.viewmodel.TreniViewModel

@Suppress("UNUSED_PARAMETER")
class StationSearchTabIconButton(
    private val vm: TreniViewModel,
    private val kind: Int
) {
    @Composable
    fun Content() {
        when (kind) {
            // Kind 0 gives the clear icon with action 6; any other kind gives the remove-filter
            // icon with action 7.
            0 -> IconButton(onClick = TrainSearchTabAction(vm, 6), content = clearIcon)
            else -> IconButton(onClick = TrainSearchTabAction(vm, 7), content = removeFilterIcon)
        }
    }
}
