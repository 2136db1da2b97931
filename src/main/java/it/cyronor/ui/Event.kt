/*
 * A data class pairing a stop index with arrival and real-time flags.
 */
package it.cyronor.ui

data class Event(
    val stopIndex: Int,
    val isArrival: Boolean,
    val hasRealTime: Boolean
)
