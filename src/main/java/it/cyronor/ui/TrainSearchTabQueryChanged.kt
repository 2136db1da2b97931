package it.cyronor.ui

import androidx.lifecycle.viewModelScope
import it.cyronor.api.ViaggiaTrenoApi
import it.cyronor.viewmodel.TreniViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun TreniViewModel.trainQueryChanged(query: String) {
    // Suggestions and selection are cleared at once, so old results vanish as soon as the text
    // changes.
    _state.value = _state.value.copy(
        trainSearchQuery = query,
        trainSuggestions = emptyList(),
        selectedTrain = null
    )
    trainSearchJob?.cancel()
    if (query.isNotBlank()) {
        trainSearchJob = viewModelScope.launch(Dispatchers.IO) {
            // A newer keystroke cancels this job during the 300 ms wait, so only a query left
            // unchanged that long reaches the API.
            delay(300)
            _state.update { it.copy(isSearchingTrains = true, errorMessage = null) }
            try {
                val results = ViaggiaTrenoApi.searchTrains(query)
                _state.update {
                    val sel = it.selectedTrain
                    // The request may finish after the text has changed; the current suggestions
                    // are then kept instead of results for the old query.
                    val queryChanged = it.trainSearchQuery != query
                    it.copy(
                        trainSuggestions = when {
                            queryChanged -> it.trainSuggestions
                            // If a train was selected meanwhile, only results with its code
                            // remain.
                            sel != null -> results.filter { t -> t.cod == sel.cod }
                            else -> results
                        },
                        isSearchingTrains = false
                    )
                }
            } catch (e: Exception) {
                // The failure path also resets isSearchingTrains, so it never stays true.
                _state.update {
                    it.copy(
                        errorMessage = "Errore ricerca treno: ${e.message}",
                        isSearchingTrains = false
                    )
                }
            }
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
    // Station lookups need at least two characters and have no delay; shorter text only empties
    // the list.
    if (query.length >= 2) {
        stationSearchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val results = ViaggiaTrenoApi.searchStations(query)
                _state.update { it.copy(stationSuggestions = results) }
            } catch (e: Exception) {
                _state.update { it.copy(errorMessage = "Errore ricerca: ${e.message}") }
            }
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
            try {
                // Failures are dropped silently, leaving the suggestions cleared above.
                val results = ViaggiaTrenoApi.searchAllStations(query)
                _state.update { it.copy(destinationSuggestions = results) }
            } catch (_: Exception) {}
        }
    }
}
