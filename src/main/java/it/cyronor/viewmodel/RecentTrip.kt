package it.cyronor.viewmodel

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion

/** Tratta recente: origine + destinazione. */
data class RecentTrip(val origin: StationSuggestion, val destination: StationSuggestion)
