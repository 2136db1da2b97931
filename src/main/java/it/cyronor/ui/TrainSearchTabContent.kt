package it.cyronor.ui

import androidx.compose.foundation.lazy.LazyListScope
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState

internal fun LazyListScope.trainSuggestionsContent(
    state: UiState,
    vm: TreniViewModel
) {
    // No key is given, so items are tracked by their position in the list.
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
    items(state.destinationSuggestions) { sug ->
        StationSuggestionItem(sug, isDestination = true) { vm.selectDestination(sug) }
    }
}

internal fun LazyListScope.displayedTrainsContent(
    state: UiState,
    vm: TreniViewModel
) {
    // Each card gets the whole state and the ViewModel actions as function references bound to vm.
    items(state.displayedTrains) { train ->
        TrainDetailCard(
            train,
            state,
            vm::selectTrain,
            vm::switchToTrainTab,
            vm::removeDisplayedTrain,
            vm::toggleCardExpanded
        )
    }
    // The footer goes after all train cards, and only while more results are loading.
    if (state.isLoadingMore) item { LoadingMoreFooter() }
}
