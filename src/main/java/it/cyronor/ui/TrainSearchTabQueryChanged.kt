package it.cyronor.ui

import androidx.lifecycle.viewModelScope
import it.cyronor.viewmodel.DestinationQueryChanged
import it.cyronor.viewmodel.StationQueryChanged
import it.cyronor.viewmodel.TrainQueryChanged
import it.cyronor.viewmodel.TreniViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun TreniViewModel.trainQueryChanged(query: String) {
    // Suggestions are cleared at once, so old results vanish as soon as the text
    // changes.
    _state.value = _state.value.copy(
        trainQuery = query,
        trainSuggestions = emptyList()
    )
    trainSearchJob?.cancel()
    if (query.isNotBlank()) {
        trainSearchJob = viewModelScope.launch(Dispatchers.IO) {
            TrainQueryChanged(this@trainQueryChanged, query).invoke()
        }
    }
}

internal fun TreniViewModel.stationQueryChanged(query: String) {
    // Typing the name of the already selected station keeps the selection
    val sel = _state.value.selectedStation
    if (sel != null && query == sel.name) return
    _state.value = _state.value.copy(
        stationQuery = query,
        stationSuggestions = emptyList(),
        selectedStation = null
    )
    stationSearchJob?.cancel()
    // Station lookups need at least two characters; shorter text only empties the list.
    if (query.length >= 2) {
        stationSearchJob = viewModelScope.launch(Dispatchers.IO) {
            StationQueryChanged(this@stationQueryChanged, query)()
        }
    }
}

internal fun TreniViewModel.destinationQueryChanged(query: String) {
    val sel = _state.value.selectedDestination
    // Same rule as the origin station: retyping the selected name keeps the selection.
    if (sel != null && query == sel.name) return
    _state.value = _state.value.copy(
        destinationQuery = query,
        destinationSuggestions = emptyList(),
        selectedDestination = null
    )
    destinationSearchJob?.cancel()
    if (query.length >= 2) {
        destinationSearchJob = viewModelScope.launch(Dispatchers.IO) {
            DestinationQueryChanged(this@destinationQueryChanged, query)()
        }
    }
}
