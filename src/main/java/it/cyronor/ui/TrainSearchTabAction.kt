/*
 * Runs one of ten search-screen actions on TreniViewModel, fixed by classId at construction: mode
 * switches, a station swap, list filters, a reload, clearing the station or the destination, a
 * theme toggle and the about dialog. Each action that touches state replaces vm._state.value with
 * a modified copy, and some also cancel running jobs or call back into the view model.
 */
package it.cyronor.ui

import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.TreniViewModel

// Search tab actions on the view model; classId selects which one runs.
class TrainSearchTabAction(private val vm: TreniViewModel, private val classId: Int) : Function0<Unit> {
    override operator fun invoke() {
        when (classId) {
            // Switches to station mode and clears the train query and suggestions; station fields
            // are left as they are.
            0 -> {
                val state = vm._state
                state.value = state.value.copy(
                    trainQuery = "",
                    trainSuggestions = emptyList(),
                    mode = "station"
                )
            }
            // Switches to train mode, also clearing station suggestions and any train error.
            1 -> {
                val state = vm._state
                state.value = state.value.copy(
                    stationSuggestions = emptyList(),
                    trainQuery = "",
                    trainSuggestions = emptyList(),
                    mode = "train",
                    trainError = null
                )
            }
            2 -> {
                // Swaps departure and destination stations.
                val state = vm._state
                // The swap needs both a station and a destination; if either is null nothing
                // happens.
                val selectedStation = state.value.selectedStation
                if (selectedStation != null) {
                    val selectedDestination = state.value.selectedDestination
                    if (selectedDestination != null) {
                        // The stop check is cancelled before the swap, and the connection info and
                        // destination times are emptied along with the isCheckingStops reset.
                        vm.stopCheckJob?.cancel(null)
                        state.value = state.value.copy(
                            stationQuery = selectedDestination.name,
                            stationSuggestions = emptyList(),
                            selectedStation = selectedDestination,
                            inStazioneLocations = emptyMap(),
                            destinationQuery = selectedStation.name,
                            destinationSuggestions = emptyList(),
                            selectedDestination = selectedStation,
                            connectionInfo = emptyMap(),
                            destinationTimes = emptyMap(),
                            isCheckingStops = false
                        )
                        // Once the state holds the swapped pair, the board is reloaded and the
                        // trip is recorded in the new order: old destination first, old station
                        // second.
                        vm.loadStationTrains()
                        vm.recordRecentTrip(selectedDestination, selectedStation)
                    }
                }
            }
            // Ids 3 and 4 only change the list filter, and id 5 reloads the board.
            3 -> vm.setFilter(StationListFilter.DEPARTURES)
            4 -> vm.setFilter(StationListFilter.ARRIVALS)
            5 -> vm.loadStationTrains()
            6 -> {
                // Full reset: both jobs are cancelled and boardCacheKey is cleared before the
                // station, destination, board and error fields are emptied.
                vm.stopCheckJob?.cancel(null)
                vm.stationSearchJob?.cancel(null)
                vm.boardCacheKey = null
                val state = vm._state
                state.value = state.value.copy(
                    stationQuery = "",
                    stationSuggestions = emptyList(),
                    selectedStation = null,
                    stationTrains = emptyList(),
                    inStazioneLocations = emptyMap(),
                    error = null,
                    destinationQuery = "",
                    destinationSuggestions = emptyList(),
                    selectedDestination = null,
                    isCheckingStops = false,
                    connectionInfo = emptyMap(),
                    destinationTimes = emptyMap()
                )
            }
            7 -> {
                // Clears only the destination side; the selected station and its train list
                // remain.
                vm.stopCheckJob?.cancel(null)
                val state = vm._state
                state.value = state.value.copy(
                    destinationQuery = "",
                    destinationSuggestions = emptyList(),
                    selectedDestination = null,
                    isCheckingStops = false,
                    connectionInfo = emptyMap(),
                    destinationTimes = emptyMap()
                )
            }
            8 -> {
                val state = vm._state
                // The flipped theme value is written to state first and then saved under
                // dark_theme with apply(), which writes the preference asynchronously.
                val isDarkTheme = !state.value.isDarkTheme
                state.value = state.value.copy(isDarkTheme = isDarkTheme)
                vm.prefs.edit().putBoolean("dark_theme", isDarkTheme).apply()
            }
            else -> {
                // Any other classId opens the about dialog.
                val state = vm._state
                state.value = state.value.copy(showAboutDialog = true)
            }
        }
    }
}
