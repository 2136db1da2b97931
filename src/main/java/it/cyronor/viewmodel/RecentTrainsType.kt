/*
 * Carries the full List<TrainSuggestion> type to Gson, which erasure would otherwise lose at
 * runtime.
 */
package it.cyronor.viewmodel

import com.google.gson.reflect.TypeToken
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion

object RecentTrainsType : TypeToken<List<TrainSuggestion>>()
