/*
 * Reopens a train picked from the recent list. Italo entries go straight to the Italo detail view;
 * others are searched again on ViaggiaTreno so the current run is shown, and a failed or empty
 * search sets a not-found-today error.
 */
package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion

class SelectRecentTrain(
    private val suggestion: TrainSuggestion,
    private val model: TreniViewModel
) {
    suspend fun invoke() {
        if (suggestion.originCode == "ITALO") {
            model.showItaloTrainDetail(suggestion.number, suggestion)
            return
        }
        val exact = try {
            val results = ViaggiaTrenoApi.searchTrain(suggestion.number)
            // Prefers the result from the saved suggestion's origin station, falls back to the
            // first result, and yields null for an empty list.
            results.firstOrNull { it.originCode == suggestion.originCode } ?: results.firstOrNull()
        } catch (e: Exception) {
            Log.e("CyroNor", "Error refreshing recent train", e); null
        }
        // A result whose number is not an integer is handled the same as no result.
        val number = exact?.number?.toIntOrNull()
        if (exact == null || number == null) {
            model._state.value = model.state.value.copy(
                isLoading = false,
                trainError = UiMessage(
                    R.string.error_train_not_found_today,
                    listOf(suggestion.number)
                )
            )
            return
        }
        // Passes the fresh result's origin code and reference day, not the saved ones.
        model.showTrainDetail(exact.originCode, number, exact.resolvedReferenceDay(), exact)
    }
}
