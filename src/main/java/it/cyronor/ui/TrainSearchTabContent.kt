/*
 * Fills a lazy list from UiState with rows for train, departure and destination suggestions and
 * for the displayed trains. Each suggestion row's callback passes its suggestion to the matching
 * select method on TreniViewModel.
 */
package it.cyronor.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState

internal fun LazyListScope.trainSuggestionsContent(
    state: UiState,
    vm: TreniViewModel
) {
    items(state.trainSuggestions) { sug ->
        TrainSuggestionItem(sug) { vm.selectTrain(sug) }
    }
}

internal fun LazyListScope.stationSuggestionsContent(
    state: UiState,
    vm: TreniViewModel
) {
    items(state.stationSuggestions) { sug ->
        StationSuggestionItem(sug) { vm.selectStation(sug) }
    }
}

internal fun LazyListScope.destinationSuggestionsContent(
    state: UiState,
    vm: TreniViewModel
) {
    // Destination rows reuse the station row, flagged by isDestination.
    items(state.destinationSuggestions) { sug ->
        StationSuggestionItem(sug, isDestination = true) { vm.selectDestination(sug) }
    }
}

internal fun LazyListScope.displayedTrainsContent(
    state: UiState,
    vm: TreniViewModel
) {
    // Each row is a TrainCard built by StationSearchItemContent from the state.
    val trains = state.displayedTrains
    val rows = StationSearchItemContent(trains, state, vm)
    // Since NullContentType returns null for every item, all train rows share one content type.
    items(trains.size, contentType = TrainSearchTabItemRenderer(NullContentType, trains, 3)) { index ->
        with(rows) { Content(index) }
    }
    // The loading row comes after the last train, only while isLoadingMore is set.
    if (state.isLoadingMore) item(content = loadingItem)
}
