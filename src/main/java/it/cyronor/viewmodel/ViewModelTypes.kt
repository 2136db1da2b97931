package it.cyronor.viewmodel

import androidx.annotation.StringRes
import it.cyronor.api.ViaggiaTrenoApi.StationTrain

/** A localised message: a string resource and its format arguments. */
data class UiMessage(@StringRes val resId: Int, val args: List<Any?> = emptyList())

enum class StationListFilter { DEPARTURES, ARRIVALS }

enum class FontSizeOption(val scale: Float) { PICCOLO(0.85f), NORMALE(1f), GRANDE(1.15f), ENORME(1.3f) }

/** Transfer found for a board train that does not reach the destination itself. */
data class TrainConnection(
    val transferStationName: String,
    val transferArrivalTime: Long,
    val transferDepartureTime: Long,
    val connectingCategory: String,
    val connectingNumber: String,
    val finalTime: Long,
)

/** Outcome of checking board trains against the destination, keyed by train number. */
data class StopCheckResult(
    val matched: List<StationTrain>,
    val connections: Map<String, TrainConnection>,
    val destinationTimes: Map<String, Long>,
    val verificationUnavailable: Boolean,
)
