/*
 * Reloads one train's detail from Italo or ViaggiaTreno depending on originCode, writing either
 * the detail or a loading error into the view model state and clearing isLoading on every path.
 */
package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.R
import it.cyronor.api.ItaloApi
import it.cyronor.api.ViaggiaTrenoApi

class RefreshTrainDetail(
    private val trainNumber: Int,
    private val referenceDay: Long,
    private val model: TreniViewModel,
    private val originCode: String
) {
    suspend fun invoke() {
        // ITALO is a marker value in originCode; the Italo lookup uses only the train number and
        // ignores referenceDay.
        if (originCode == "ITALO") {
            val details = try {
                ItaloApi.searchTrain(trainNumber.toString())
            } catch (e: Exception) {
                Log.e("CyroNor", "Error refreshing Italo train detail", e); null
            }
            // A caught Italo exception arrives here as null and ends in the same loading error as
            // a missing result.
            model._state.value = if (details != null)
                model.state.value.copy(isLoading = false, trainDetail = ItaloApi.toTrainDetail(details))
            else
                model.state.value.copy(isLoading = false, error = UiMessage(R.string.error_loading))
            return
        }
        try {
            val detail = ViaggiaTrenoApi.getTrainDetail(trainNumber, referenceDay, originCode)
            // Only trainDetail and isLoading change, so an error already in state is left in
            // place.
            model._state.value = model.state.value.copy(isLoading = false, trainDetail = detail)
        } catch (e: Exception) {
            Log.e("CyroNor", "Error refreshing train detail", e)
            model._state.value = model.state.value.copy(
                isLoading = false,
                error = UiMessage(R.string.error_loading)
            )
        }
    }
}
