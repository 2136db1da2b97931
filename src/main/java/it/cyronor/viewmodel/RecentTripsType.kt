/*
 * Gives Gson the full List<RecentTrip> type, kept past erasure at runtime.
 */
package it.cyronor.viewmodel

import com.google.gson.reflect.TypeToken

object RecentTripsType : TypeToken<List<RecentTrip>>()
