/*
 * Runs a debounced train search for one query and stores the suggestions in state, falling back to
 * Italo when ViaggiaTreno finds nothing for a numeric query. Each call is tied to the query it was
 * created with, and results are kept only while that text is still current.
 */
package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.api.ItaloApi
import it.cyronor.api.ViaggiaTrenoApi
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import kotlinx.coroutines.delay

class TrainQueryChanged(
    private val model: TreniViewModel,
    private val query: String
) {
    suspend fun invoke() {
        // Debounce: skip the search if the query changed while waiting
        delay(500)
        if (model.state.value.trainQuery != query) return
        // If the ViaggiaTreno search throws, the error is only logged and the previous suggestions
        // stay.
        try {
            var results = ViaggiaTrenoApi.searchTrain(query)
            // Numeric queries with no ViaggiaTreno match are looked up on Italo
            if (results.isEmpty() && query.trim().all { it.isDigit() }) {
                val italoMatch = try {
                    ItaloApi.searchTrain(query.trim())
                } catch (e: Exception) {
                    Log.e("CyroNor", "Italo search error", e); null
                }
                // An Italo hit becomes a single suggestion with ITALO as its origin code, which
                // SelectTrain and SelectRecentTrain use to route it.
                if (italoMatch != null) results = listOf(
                    TrainSuggestion(italoMatch.trainNumber, "ITALO", "Italo — ${italoMatch.departureStationDescription} → ${italoMatch.arrivalStationDescription}")
                )
            }
            // The query is checked again after the network calls, so a slower search cannot
            // overwrite suggestions for newer text.
            if (model.state.value.trainQuery == query) {
                model._state.value = model.state.value.copy(trainSuggestions = results)
            }
        } catch (e: Exception) { Log.e("CyroNor", "Train search error", e) }
    }
}
