/*
 * Renders one row of the station search list: Content picks the train by index, reads the selected
 * station, selected destination, destination times, connection info and in-station locations from
 * UiState, and hands the result to TrainCard. It builds the two time rows, ordered by the list
 * filter, only when both a station and a destination are selected, and builds a transfer point
 * only when the train also has a TrainConnection; otherwise these stay null. Clicking the card
 * runs CyroNorAppAction with vm, 16 and the train.
 */
package it.cyronor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.TrainConnection
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState
import java.text.SimpleDateFormat
import java.util.Locale

@Suppress("UNUSED_PARAMETER")
class StationSearchItemContent(
    private val items: List<StationTrain>,
    private val state: UiState,
    private val vm: TreniViewModel
) {
    /**
     * Lazy list item for a single train of StationSearchTab's list, with
     * destination and connection info when both stations are selected.
     *
     * @param index Index of the train in the list
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items; an out-of-range value throws IndexOutOfBoundsException.
        val train = items[index]

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Get connection info if destination is selected
            val destStation = state.selectedDestination
            val connectionInfo = state.connectionInfo

            // Both maps are keyed by numeroTreno, so a train with no entry yields null; below, a
            // connection takes precedence over the direct timing.
            val directTiming = state.destinationTimes[train.numeroTreno]
            val connection: TrainConnection? = connectionInfo[train.numeroTreno]

            // Selected station of the search
            val selectedStation = state.selectedStation
            // These stay null unless both stations are selected, and TrainCard then receives them
            // as null.
            var transferPoint: TransferPoint? = null
            var primaryRow: Pair<String, String>? = null
            var secondaryRow: Pair<String, String>? = null

            if (destStation != null && selectedStation != null) {
                // Hours and minutes on a 24-hour clock, formatted in the default time zone of the
                // JVM.
                val timeFormat = SimpleDateFormat("HH:mm", Locale.ITALIAN)
                // Takes the first non-null of compOrarioPartenzaZeroEffettivo,
                // compOrarioArrivoZeroEffettivo, compOrarioPartenza and compOrarioArrivo; the dash
                // shows only when all four are null.
                val userDepTime = train.compOrarioPartenzaZeroEffettivo
                    ?: train.compOrarioArrivoZeroEffettivo
                    ?: train.compOrarioPartenza
                    ?: train.compOrarioArrivo
                    ?: "—"

                // Determine destination arrival time (direct or via connection)
                val destArrivTime = when {
                    // The stored values go straight into Date, so they are epoch milliseconds.
                    connection != null -> timeFormat.format(java.util.Date(connection.finalTime))
                    directTiming != null -> timeFormat.format(java.util.Date(directTiming))
                    else -> null
                }

                // This is null only when the train has neither a connection nor a direct timing,
                // and both rows then stay null.
                if (destArrivTime != null) {
                    // Any filter other than DEPARTURES takes the else branch, which swaps the rows
                    // so the destination comes first.
                    if (state.filter == StationListFilter.DEPARTURES) {
                        // User is departing: primary = user's departure, secondary = destination arrival
                        primaryRow = Pair(userDepTime, selectedStation.name)
                        secondaryRow = Pair(destArrivTime, destStation.name)
                    } else {
                        // User is arriving: primary = destination arrival, secondary = user's arrival
                        primaryRow = Pair(destArrivTime, destStation.name)
                        secondaryRow = Pair(userDepTime, selectedStation.name)
                    }
                }

                // If connection, build transfer point
                if (connection != null) {
                    val transferArrTime = timeFormat.format(java.util.Date(connection.transferArrivalTime))
                    val transferDepTime = timeFormat.format(java.util.Date(connection.transferDepartureTime))
                    // Category and number are joined by one space, e.g. "R" and "1234" give "R
                    // 1234".
                    val connectingTrain = "${connection.connectingCategory} ${connection.connectingNumber}"

                    transferPoint = TransferPoint(
                        stationName = connection.transferStationName,
                        arrivalTime = transferArrTime,
                        departureTime = transferDepTime,
                        connectingTrain = connectingTrain
                    )
                }
            }

            // In-station location text of the train
            val inStazioneInfo = state.inStazioneLocations[train.numeroTreno]

            TrainCard(
                train = train,
                primaryRow = primaryRow,
                secondaryRow = secondaryRow,
                transferPoint = transferPoint,
                inStazioneInfo = inStazioneInfo,
                onClick = CyroNorAppAction(vm, 16, train)
            )
        }
    }
}
