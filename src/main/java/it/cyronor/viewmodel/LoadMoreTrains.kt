package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.api.ViaggiaTrenoApi
import java.util.Date

/**
 * Fetch the next page of a station board starting at [nextAnchor] via
 * [ViaggiaTrenoApi.getDepartures] / [ViaggiaTrenoApi.getArrivals], merge it,
 * and work out which of the merged trains are not already among [trains]
 * (keyed by `(numeroTreno, codOrigine)`).
 *
 * ## State fields mutated (all via `_state.value = _state.value.copy(...)`)
 *
 * | Writes [UiState]             | Reads from [UiState]        |
 * |------------------------------|-----------------------------|
 * | `stationTrains`              | `selectedDestination`       |
 * | `isLoadingMore`              | `inStazioneLocations`       |
 * | `noMoreTrainsToLoad`         | `selectedStation`           |
 * | `inStazioneLocations`        | —                           |
 *
 * ## Cross-VM calls
 *
 * - [TreniViewModel.mergeBoard] — merge the fetched page against [referenceDate].
 * - [TreniViewModel.appendStopCheck] — stop check for the new entries only,
 *   when a destination is selected.
 * - [TreniViewModel.fetchInStazioneLocations] — in-station locations for the
 *   new entries only.
 *
 * ## Log tag
 * "CyroNor" on any failure (the loading-more flag is cleared).
 *
 * @param filter departures or arrivals.
 * @param station the station whose board is paged.
 * @param nextAnchor the time the next page is requested from.
 * @param trains the trains currently in the board.
 * @param referenceDate the date the merged board is keyed to.
 */
internal class LoadMoreTrains(
    private val filter: StationListFilter,
    private val station: ViaggiaTrenoApi.StationSuggestion,
    private val nextAnchor: Date,
    private val trains: List<ViaggiaTrenoApi.StationTrain>,
    private val model: TreniViewModel,
    private val referenceDate: Date,
) {
    /**
     * A failed fetch or merge only clears isLoadingMore; the board and noMoreTrainsToLoad keep their
     * previous values.
     */
    suspend operator fun invoke() {
        val state = model._state
        try {
            val fetched = if (filter == StationListFilter.DEPARTURES) {
                ViaggiaTrenoApi.getDepartures(station.code, nextAnchor)
            } else {
                ViaggiaTrenoApi.getArrivals(station.code, nextAnchor)
            }
            // Keys of the trains already shown, to tell which merged ones are new.
            val existingKeys = trains.map { it.numeroTreno to it.codOrigine }.toSet()
            // The merged result replaces stationTrains wholesale. existingKeys, built from the
            // trains passed in, is the only record of what was already shown.
            val merged = model.mergeBoard(fetched, station.code, filter, referenceDate)
            // A train is new unless its (number, origin) pair was already present, so the same
            // number from a different origin counts as new.
            val appended = merged.filter { (it.numeroTreno to it.codOrigine) !in existingKeys }
            // An empty page sets noMoreTrainsToLoad. isLoadingMore is cleared here, before the follow-up
            // calls, so the spinner stops even while locations are still loading.
            state.value = state.value.copy(
                stationTrains = merged,
                noMoreTrainsToLoad = appended.isEmpty(),
                isLoadingMore = false,
            )
            if (state.value.selectedDestination != null && appended.isNotEmpty()) {
                model.appendStopCheck(appended)
            }
            if (appended.isEmpty()) return
            val newLocations = model.fetchInStazioneLocations(appended)
            // The station may have changed during the fetch. The new locations are added to the
            // existing ones only while it is still selected.
            if (state.value.selectedStation == station) {
                state.value = state.value.copy(
                    inStazioneLocations = state.value.inStazioneLocations + newLocations
                )
            }
        } catch (e: Exception) {
            Log.e("CyroNor", "Error loading more trains", e)
            state.value = state.value.copy(isLoadingMore = false)
        }
    }
}
