/*
 * Holds one immutable snapshot of the screen's data: station and train searches, the chosen
 * station's board, destination-filter results, recent items and display settings. It also derives
 * which trains the list should show.
 */
package it.cyronor.viewmodel

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import java.util.Date

data class UiState(
    val stationQuery: String,
    val stationSuggestions: List<StationSuggestion>,
    val selectedStation: StationSuggestion?,
    val stationTrains: List<StationTrain>,
    val inStazioneLocations: Map<String, String>,
    val filter: StationListFilter,
    val timeOverride: Date?,
    val effectiveBoardDate: Date?,
    val isLoading: Boolean,
    val trainQuery: String,
    val trainSuggestions: List<TrainSuggestion>,
    val trainDetail: TrainDetail?,
    val showDetail: Boolean,
    val mode: String,
    val error: UiMessage?,
    val trainError: UiMessage?,
    val destinationQuery: String,
    val destinationSuggestions: List<StationSuggestion>,
    val selectedDestination: StationSuggestion?,
    val isCheckingStops: Boolean,
    val stopMatchedTrains: List<StationTrain>?,
    val connectionInfo: Map<String, TrainConnection>,
    val destinationTimes: Map<String, Long>,
    val stopVerificationUnavailable: Boolean,
    val isLoadingMore: Boolean,
    val noMoreTrainsToLoad: Boolean,
    val recentTrips: List<RecentTrip>,
    val recentTrains: List<TrainSuggestion>,
    val currentTrainOriginCode: String?,
    val currentTrainNumber: Int?,
    val currentTrainReferenceDay: Long,
    val isDarkTheme: Boolean,
    val fontSizeOption: FontSizeOption,
    val showHelp: Boolean,
    val showAboutDialog: Boolean
) {
    /**
     * Picks the board rows to display. With no selected destination, this is simply stationTrains.
     */
    val displayedTrains: List<StationTrain>
        get() {
            if (selectedDestination != null) {
                // With a destination, the stop-matched list is used unless verification is
                // unavailable and nothing matched. While verification is available, a null match
                // list gives an empty list, not the full board.
                return if (!stopVerificationUnavailable || stopMatchedTrains?.isNotEmpty() == true) {
                    stopMatchedTrains ?: emptyList()
                } else {
                    // Verification is unavailable and nothing matched, so the unfiltered board is
                    // shown instead of nothing.
                    stationTrains
                }
            }
            return stationTrains
        }
}
