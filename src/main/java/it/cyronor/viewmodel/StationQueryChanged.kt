/*
 * Debounced station autocomplete: after 300 ms the trimmed query is searched, and an exact
 * case-insensitive name match is selected directly; otherwise the results become station
 * suggestions.
 */
package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.api.ViaggiaTrenoApi
import kotlinx.coroutines.delay

internal class StationQueryChanged(
    private val model: TreniViewModel,
    private val query: String,
) {
    suspend operator fun invoke() {
        delay(300L)
        val state = model._state
        // Stop if the text changed during the delay, so only the latest text is searched; the
        // untrimmed text is compared.
        if (state.value.stationQuery != query) return
        val searchName = query.trim()
        try {
            val results = ViaggiaTrenoApi.autocompleteStation(searchName)
            if (state.value.stationQuery == query) {
                val exactMatch = results.find {
                    it.name.equals(searchName, ignoreCase = true)
                }
                // A match selects the station at once and leaves the suggestions unchanged.
                if (exactMatch != null) {
                    model.selectStation(exactMatch)
                } else {
                    state.value = state.value.copy(stationSuggestions = results)
                }
            }
        } catch (e: Exception) {
            Log.e("CyroNor", "Station search error", e)
        }
    }
}
