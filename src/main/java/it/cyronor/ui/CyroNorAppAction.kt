package it.cyronor.ui

import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.api.romeMidnight
import it.cyronor.viewmodel.RecentTrip
import it.cyronor.viewmodel.TreniViewModel
import java.util.Date

/**
 * The screen's actions; id picks one:
 *   0 close the detail, 1 refresh the detail, 2 open help, 3 close help, 4 close the about dialog,
 *   5 dismiss the error, 6 dismiss the train error, 7 pick a recent trip (arg RecentTrip),
 *   16 open the detail of a board train (arg StationTrain).
 */
class CyroNorAppAction(private val vm: TreniViewModel, private val id: Int, private val arg: Any?) : () -> Unit {
    override fun invoke() {
        val state = vm._state
        when (id) {
            0 -> state.value = state.value.copy(showDetail = false)
            1 -> vm.refreshTrainDetail()
            2 -> state.value = state.value.copy(showHelp = true)
            3 -> state.value = state.value.copy(showHelp = false)
            4 -> state.value = state.value.copy(showAboutDialog = false)
            5 -> state.value = state.value.copy(error = null)
            6 -> state.value = state.value.copy(trainError = null)
            7 -> {
                // The destination is set first, so selectStation records the trip and its board
                // load runs the stop check for it.
                val trip = arg as RecentTrip
                vm.stopCheckJob?.cancel(null)
                state.value = state.value.copy(
                    destinationQuery = trip.destination.name,
                    destinationSuggestions = emptyList(),
                    selectedDestination = trip.destination,
                    stopMatchedTrains = null,
                    connectionInfo = emptyMap(),
                    destinationTimes = emptyMap(),
                    stopVerificationUnavailable = false,
                )
                vm.selectStation(trip.origin)
            }
            16 -> {
                val train = arg as StationTrain
                val number = train.numeroTreno.trim().toIntOrNull() ?: return
                // Without the run's day the board's day stands in (midnight, Europe/Rome).
                val day = train.dataPartenzaTreno ?: romeMidnight((state.value.effectiveBoardDate ?: Date()).time)
                vm.showTrainDetail(train.codOrigine, number, day, null)
            }
        }
    }
}

/**
 * A tap on a stop of the detail: closes it and opens that station's board, from minuteOfDay
 * (today, Europe/Rome) when given, else from now. Any destination filter is cleared.
 */
internal fun openStationBoard(vm: TreniViewModel, code: String, minuteOfDay: Int?) {
    val stop = vm._state.value.trainDetail?.fermate?.firstOrNull { it.id == code } ?: return
    TrainSearchTabAction(vm, 7)()
    vm._state.value = vm._state.value.copy(
        showDetail = false,
        mode = "station",
        timeOverride = minuteOfDay?.let { todayAt(it / 60, it % 60) },
    )
    vm.selectStation(StationSuggestion(stop.stazione, code))
}
