package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi
import java.util.Date
import kotlinx.coroutines.flow.update

/**
 * Fetch and display the selected station's departures or arrivals.
 *
 * When the board for a picked time in the past is empty, the board one day
 * later is shown instead, with a notice telling so (or the no-trains error
 * when that one is empty too).
 *
 * ## State fields mutated (via `_state.value = _state.value.copy(...)`; `inStazioneLocations` via `update`)
 *
 * | Writes [UiState]             | Reads from [UiState]        |
 * |------------------------------|-----------------------------|
 * | `stationTrains`              | `selectedStation`           |
 * | `effectiveBoardDate`         | `selectedDestination`       |
 * | `isLoading`                  | `stationTrains`             |
 * | `error`                      |                             |
 * | `inStazioneLocations`        |                             |
 *
 * ## Cross-VM calls
 *
 * - [TreniViewModel.mergeBoard] — merge the fetched board.
 * - [TreniViewModel.refreshStopCheck] — when a destination is selected.
 * - [TreniViewModel.fetchInStazioneLocations] — in-station locations for the
 *   trains on the board.
 *
 * ## Log tag
 * "CyroNor" on any failure.
 *
 * @param time the picked time, or `null` for the current moment.
 * @param filter departures or arrivals, matching the active filter tab.
 * @param station the station to load.
 */
internal class LoadStationTrains(
    private val time: Date?,
    private val filter: StationListFilter,
    private val station: ViaggiaTrenoApi.StationSuggestion,
    private val model: TreniViewModel,
) {
    suspend operator fun invoke() {
        val state = model._state
        try {
            // A null time means now. The API still receives null, while the merge and
            // effectiveBoardDate use this Date.
            val referenceDate = time ?: Date()
            val fetched = if (filter == StationListFilter.DEPARTURES) {
                ViaggiaTrenoApi.getDepartures(station.code, time)
            } else {
                ViaggiaTrenoApi.getArrivals(station.code, time)
            }
            val board = model.mergeBoard(fetched, station.code, filter, referenceDate)
            // The fallback needs an explicit past time. With a null time, an empty board goes
            // straight to the no-trains error.
            if (board.isEmpty() && time != null && time.before(Date())) {
                // Nothing at a past time: show the board one day later.
                val nextDay = Date(time.time + 86400000)
                val nextDayFetched = if (filter == StationListFilter.DEPARTURES) {
                    ViaggiaTrenoApi.getDepartures(station.code, nextDay)
                } else {
                    ViaggiaTrenoApi.getArrivals(station.code, nextDay)
                }
                val nextDayBoard = model.mergeBoard(nextDayFetched, station.code, filter, nextDay)
                // error carries an informational notice here when the next-day board has
                // trains.
                state.value = state.value.copy(
                    stationTrains = nextDayBoard,
                    effectiveBoardDate = nextDay,
                    isLoading = false,
                    error = UiMessage(
                        if (nextDayBoard.isNotEmpty()) R.string.info_past_time_tomorrow
                        else R.string.error_no_trains
                    ),
                )
            } else {
                state.value = state.value.copy(
                    stationTrains = board,
                    effectiveBoardDate = referenceDate,
                    isLoading = false,
                    error = if (board.isEmpty()) UiMessage(R.string.error_no_trains) else null,
                )
            }

            // This runs after the board is stored, so the stop check sees the board actually
            // shown, whether original or next-day.
            if (state.value.selectedDestination != null) {
                model.refreshStopCheck()
            }

            // This reads the stored board, so it covers the next-day trains when the fallback was
            // used.
            val newInStazione = model.fetchInStazioneLocations(state.value.stationTrains)
            // The user may have switched station while locations were loading, so stale results
            // are dropped.
            if (state.value.selectedStation == station) {
                state.update { it.copy(inStazioneLocations = newInStazione) }
            }
        } catch (e: Exception) {
            // stationTrains and effectiveBoardDate keep their previous values on failure.
            Log.e("CyroNor", "Error loading station trains", e)
            state.value = state.value.copy(
                error = UiMessage(R.string.error_loading),
                isLoading = false,
            )
        }
    }
}
