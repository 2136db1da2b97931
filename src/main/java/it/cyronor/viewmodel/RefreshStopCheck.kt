/*
 * Runs stop verification for candidate trains between origin and dest, then publishes the matched
 * trains, connections, destination times and availability flag into the view model state in one
 * step.
 */
package it.cyronor.viewmodel

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import java.util.Date
import kotlinx.coroutines.flow.update

class RefreshStopCheck(
    private val model: TreniViewModel,
    private val trains: List<*>,
    private val origin: StationSuggestion,
    private val dest: StationSuggestion,
    private val listFilter: StationListFilter,
    private val time: Date
) {
    suspend fun invoke() {
        val result = model.verifyCandidates(trains, origin, dest, listFilter, time)
        // Results apply only while this destination is still selected; otherwise they are dropped
        // and isCheckingStops is left unchanged.
        if (model.state.value.selectedDestination == dest) {
            // update applies the copy atomically to the state flow, so fields changed elsewhere in
            // the meantime are kept, and isCheckingStops is cleared together with the results.
            model._state.update { it.copy(
                isCheckingStops = false,
                stopMatchedTrains = result.matched.sortedWith(compareBy { t ->
                    val s = if (listFilter == StationListFilter.DEPARTURES) t.compOrarioPartenza else t.compOrarioArrivo
                    // Matched trains are sorted by departure time under DEPARTURES and by arrival
                    // time otherwise; trains with no resolvable time go last via Int.MAX_VALUE.
                    model.minutesOfDay(s) ?: Int.MAX_VALUE
                }),
                connectionInfo = result.connections,
                destinationTimes = result.destinationTimes,
                stopVerificationUnavailable = result.verificationUnavailable
            ) }
        }
    }
}
