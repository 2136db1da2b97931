package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi

/**
 * Load a train's detail and open the train-detail panel.
 *
 * ## State fields mutated (all via `_state.value = _state.value.copy(...)`)
 *
 * | Writes [UiState]     |
 * |----------------------|
 * | `isLoading`          |
 * | `trainDetail`        |
 * | `showDetail`         |
 * | `currentTrainOriginCode` |
 * | `currentTrainNumber` |
 * | `currentTrainReferenceDay` |
 * | `error`              |
 *
 * ## Log tag
 * "CyroNor" on any failure.
 */
internal class LoadTrainDetail(
    private val originCode: String,
    private val trainNumber: Int,
    private val effectiveDay: Long,
    private val model: TreniViewModel,
) {
    suspend operator fun invoke() {
        val state = model._state
        try {
            val info = ViaggiaTrenoApi.getTrainDetail(
                trainNumber,
                effectiveDay,
                originCode,
            )
            // The keys are written only on success, together with the detail they produced.
            state.value = state.value.copy(
                isLoading = false,
                trainDetail = info,
                showDetail = true,
                currentTrainOriginCode = originCode,
                currentTrainNumber = trainNumber,
                currentTrainReferenceDay = effectiveDay,
            )
        } catch (e: Exception) {
            Log.e("CyroNor", "Error loading train detail", e)
            // On failure showDetail, trainDetail and its keys stay as they were, so the panel is not
            // opened.
            state.value = state.value.copy(
                isLoading = false,
                error = UiMessage(R.string.error_loading),
            )
        }
    }
}
