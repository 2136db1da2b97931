/*
 * Opens the detail view for a train chosen from search suggestions, sending Italo entries to their
 * own view and all others to showTrainDetail.
 */
package it.cyronor.viewmodel

import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion

class SelectTrain(
    private val suggestion: TrainSuggestion,
    private val model: TreniViewModel
) {
    suspend fun invoke() {
        if (suggestion.originCode == "ITALO") {
            model.showItaloTrainDetail(suggestion.number, suggestion)
            return
        }
        // A null or non-numeric number stops here with a not-found error and isLoading cleared.
        val number = suggestion.number?.toIntOrNull()
        if (number == null) {
            model._state.value = model.state.value.copy(
                isLoading = false,
                trainError = UiMessage(R.string.error_train_not_found, listOf(suggestion.number))
            )
            return
        }
        model.showTrainDetail(
            suggestion.originCode,
            number,
            suggestion.resolvedReferenceDay(),
            suggestion
        )
    }
}
