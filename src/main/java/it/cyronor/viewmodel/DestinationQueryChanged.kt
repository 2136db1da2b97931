/*
 * Debounced destination autocomplete: after a 300 ms pause it searches stations for the trimmed
 * query, then either selects a station whose name matches exactly (ignoring case) or stores the
 * results as destination suggestions.
 */
package it.cyronor.viewmodel

import android.util.Log
import it.cyronor.api.ViaggiaTrenoApi
import kotlinx.coroutines.delay

internal class DestinationQueryChanged(
    private val model: TreniViewModel,
    private val query: String,
) {
    suspend operator fun invoke() {
        delay(300L)
        val state = model._state
        if (state.value.destinationQuery != query) return
        val searchName = query.trim()
        try {
            val results = ViaggiaTrenoApi.autocompleteStation(searchName)
            // Checked again after the network call, so a reply for an outdated query is dropped.
            if (state.value.destinationQuery == query) {
                val exactMatch = results.find {
                    it.name.equals(searchName, ignoreCase = true)
                }
                if (exactMatch != null) {
                    model.selectDestination(exactMatch)
                } else {
                    state.value = state.value.copy(destinationSuggestions = results)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the current suggestions stay.
            Log.e("CyroNor", "Destination search error", e)
        }
    }
}
