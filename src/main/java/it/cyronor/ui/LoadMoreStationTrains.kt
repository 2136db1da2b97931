package it.cyronor.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState

/**
 * Follows the index of the last visible row of the station board and hands it to the
 * pagination collector, unless there are no more trains to load.
 */
suspend fun loadMoreStationTrains(state: UiState, listState: LazyListState, viewModel: TreniViewModel) {
    // Checked once against the given state; later changes to the flag are handled by the
    // collector's own guard.
    if (state.noMoreTrainsToLoad) return
    // snapshotFlow emits only when the index changes, and emits null while no row is visible.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        .collect(StationSearchCollector(state, 0, viewModel))
}
