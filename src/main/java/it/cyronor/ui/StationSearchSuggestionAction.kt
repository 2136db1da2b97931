/*
 * Callable click action that forwards a station suggestion to the view model.
 */
package it.cyronor.ui

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.viewmodel.TreniViewModel

class StationSearchSuggestionAction(private val model: TreniViewModel, private val suggestion: StationSuggestion, private val kind: Int) : () -> Unit {
    override fun invoke() { when (kind) {
        // Kind 0 selects the station; any other kind selects the destination.
        0 -> model.selectStation(suggestion)
        else -> model.selectDestination(suggestion)
    } }
}
