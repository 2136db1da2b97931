package it.cyronor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import it.cyronor.api.ViaggiaTrenoApi.StationTrain
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail
import it.cyronor.api.ViaggiaTrenoApi.TrainStop
import it.cyronor.viewmodel.TreniViewModel
import java.text.SimpleDateFormat

/*
 * Entry points that take a Composer and flags, called by the restart and item lambdas. Each runs
 * the @Composable function of the same name as a composable lambda. They live in a file of their
 * own, so their JVM signatures do not clash with the composables'.
 */

// A @Composable () -> Unit is a (Composer, Int) -> Unit at run time.
@Suppress("UNCHECKED_CAST")
internal fun runComposable(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer, 0)
}

@Suppress("UNUSED_PARAMETER")
fun TrainCard(
    train: StationTrain, departure: Pair<String, String>?, arrival: Pair<String, String>?,
    transfer: TransferPoint?, currentLocation: String?, onClick: () -> Unit,
    composer: Composer, changed: Int, default: Int
) = runComposable(composer) { TrainCard(train, departure, arrival, transfer, currentLocation, onClick) }

@Suppress("UNUSED_PARAMETER")
fun TimeLine(
    label: String, sdf: SimpleDateFormat, schedMillis: Long, realMillis: Long, delay: Int, reached: Boolean,
    composer: Composer, changed: Int
) = runComposable(composer) { TimeLine(label, sdf, schedMillis, realMillis, delay, reached) }

@Suppress("UNUSED_PARAMETER")
fun TimelineConnector(color: Color, composer: Composer, changed: Int) =
    runComposable(composer) { TimelineConnector(color) }

@Suppress("UNUSED_PARAMETER")
fun TimelineEndpoint(time: String, station: String, filled: Boolean, color: Color, composer: Composer, changed: Int) =
    runComposable(composer) { TimelineEndpoint(time, station, filled, color) }

// Bit 3 of default: modifier was not given.
@Suppress("UNUSED_PARAMETER")
fun TabButton(
    text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier,
    composer: Composer, changed: Int, default: Int
) = runComposable(composer) { TabButton(text, active, onClick, if (default and 8 != 0) Modifier else modifier) }

@Suppress("UNUSED_PARAMETER")
fun TrainDetailScreen(
    detail: TrainDetail, isLoading: Boolean, onBack: () -> Unit, onRefresh: () -> Unit,
    onStationClick: (String, Int?) -> Unit, composer: Composer, changed: Int
) = runComposable(composer) { TrainDetailScreen(detail, isLoading, onBack, onRefresh, onStationClick) }

@Suppress("UNUSED_PARAMETER")
fun StopRow(
    stop: TrainStop, delay: Int, reached: StopReached, onStationClick: (String, Int?) -> Unit,
    composer: Composer, changed: Int
) = runComposable(composer) { StopRow(stop, delay, reached, onStationClick) }

// Bit 1 of default: vm was not given, so the screen's view model is used.
@Suppress("UNUSED_PARAMETER")
fun CyroNorApp(vm: TreniViewModel?, composer: Composer, changed: Int, default: Int) =
    runComposable(composer) { CyroNorApp(if (default and 1 != 0) viewModel() else vm!!) }
