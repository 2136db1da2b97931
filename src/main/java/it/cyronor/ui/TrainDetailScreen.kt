/*
 * Renders the detail of one train run in Compose: a header row with back and refresh, the train's
 * title, delay and last sighting, then a scrolling list of its stops. stopsReached turns the
 * stops' real times into a passed flag per stop. The screen computes those flags once per detail
 * and hands them, with the delay in minutes, to the list content. StopRow draws one stop from such
 * a flag and the delay, and TimeLine draws one of its times. All times are formatted as HH:mm in
 * the Rome time zone through hhmm.
 */
package it.cyronor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail
import it.cyronor.api.ViaggiaTrenoApi.TrainStop
import it.cyronor.api.ROME
import it.cyronor.api.romeMidnight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Whether the train has already arrived at and left a stop. */
data class StopReached(val arrived: Boolean, val departed: Boolean)

/**
 * Every scheduled arrival and departure is an Event, in running order; it has a real time or not.
 * Every event up to the last one with a real time counts as reached, so a stop the train passed
 * without a recorded time still shows as passed.
 */
internal fun stopsReached(stops: List<TrainStop>): List<StopReached> {
    /**
     * Arrival events exist for every stop but the first and departure events for every stop but
     * the last, in running order; for stops A, B, C this gives A-dep, B-arr, B-dep, C-arr.
     */
    val events = stops.flatMapIndexed { i, s ->
        listOfNotNull(
            if (i > 0) Event(i, true, s.arrivoReale != null) else null,
            if (i < stops.lastIndex) Event(i, false, s.partenzaReale != null) else null,
        )
    }
    /**
     * indexOfLast gives -1 when no event has a real time, so take(0) leaves nothing reached. In
     * the A, B, C example a real time only on B-dep keeps A-dep, B-arr and B-dep, so A and B count
     * as passed and C does not.
     */
    val done = events.take(events.indexOfLast { it.hasRealTime } + 1)
    /**
     * An empty stop list gives an empty result; a single stop has no events and gets neither flag.
     */
    return stops.indices.map { i ->
        val arrived = done.any { it.stopIndex == i && it.isArrival }
        val departed = done.any { it.stopIndex == i && !it.isArrival }
        // The origin has no arrival and the terminus no departure: the one event stands for both.
        StopReached(arrived || (i == 0 && departed), departed || (i == stops.lastIndex && arrived))
    }
}

/**
 * A new formatter on each call, with Italian locale and Rome time zone, so times read as the
 * Italian clock whatever the device zone is.
 */
internal fun hhmm(): SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.ITALIAN).apply { timeZone = ROME }

/** The run of one train: header with back, refresh, delay and last sighting; then its stops. */
@Suppress("UNCHECKED_CAST")
@Composable
fun TrainDetailScreen(
    detail: TrainDetail,
    isLoading: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onStationClick: (String, Int?) -> Unit
) {
    val delay = detail.ritardo
    // Recomputed only when a detail not equal to the previous one arrives, not on recompositions
    // such as a change of the loading flag.
    val reached = remember(detail) { stopsReached(detail.fermate) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = backButtonContent)
            Spacer(Modifier.weight(1f))
            // The spinner only sits beside the refresh button; the button stays tappable while
            // loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = C.accent,
                    strokeWidth = 2.dp,
                )
            }
            IconButton(onClick = onRefresh, content = secondRefreshIcon)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null category or number is dropped, so a train with only a number shows just
                // the number, without a stray space.
                Text(
                    text = listOfNotNull(detail.categoria, detail.numeroTreno).joinToString(" "),
                    color = C.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = delayText(delay),
                    color = delayColor(delay),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A missing origin or destination shows as a dash on its side of the arrow.
            Text(
                text = "${detail.origine ?: "—"} → ${detail.destinazione ?: "—"}",
                color = C.muted,
                fontSize = 14.sp,
            )
            val seenAt = detail.stazioneUltimoRilevamento
            // The sighting line appears only with a non-blank station; its time, when known, is
            // appended in parentheses, e.g. the station followed by " (14:32)".
            if (!seenAt.isNullOrBlank()) {
                val at = detail.oraUltimoRilevamento?.let { " (${hhmm().format(Date(it))})" } ?: ""
                Text(stringResource(R.string.last_seen_at, seenAt + at), color = C.green, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
        }
        // weight(1f) gives the list the height left under the header so it scrolls on its own. Its
        // content comes from TrainDetailScreenInner with the same delay and reached flags, and the
        // cast to the LazyListScope receiver type is the unchecked cast the suppression covers.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            content = TrainDetailScreenInner(detail, delay, reached, onStationClick)
                as LazyListScope.() -> Unit,
        )
    }
}

/**
 * One stop: the dashed line with its dot, the name, the platform and the arrival and departure
 * times. A tap hands the station code to onStationClick, with the minute of the day of the
 * train's expected time there while that lies ahead later today (else null).
 */
@Composable
fun StopRow(
    stop: TrainStop,
    delay: Int,
    reached: StopReached,
    onStationClick: (String, Int?) -> Unit,
) {
    // One formatter per row, kept across recompositions of that row.
    val sdf = remember { hhmm() }
    // Either flag makes the stop passed: its dot takes the accent colour and its name the muted
    // one.
    val passed = reached.arrived || reached.departed
    val dotColor = if (passed) C.accent else C.muted
    // The expected time is the scheduled departure, or the scheduled arrival where there is no
    // departure, shifted by the delay; e.g. 14:10 with delay 5 gives 14:15 and with delay -2 gives
    // 14:08. It survives only for a stop not passed, still in the future and on the same Rome day
    // as now; anything else hands null to onStationClick.
    val ahead = (stop.partenzaTeorica ?: stop.arrivoTeorico)?.plus(delay * 60_000L)
        ?.takeIf {
            !passed && it > System.currentTimeMillis() &&
                romeMidnight(it) == romeMidnight(System.currentTimeMillis())
        }
        ?.let { minuteOfDay(it) }
    // IntrinsicSize.Min makes the row as tall as its text column, so the fillMaxHeight box on the
    // left spans the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { onStationClick(stop.id, ahead) }
            .padding(end = 16.dp),
    ) {
        // The drawer gets the dot colour and the passed flag.
        Box(Modifier.width(40.dp).fillMaxHeight().drawBehind(StopRowDotDrawer(dotColor, passed)))
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink instead of pushing the platform
                // label out of the row.
                Text(
                    text = stop.stazione,
                    color = if (passed) C.muted else C.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A blank or missing platform shows no label.
                val platform = stop.binario?.trim()
                if (!platform.isNullOrEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.platform_short, platform),
                        color = C.accent,
                        fontSize = 12.sp,
                    )
                }
            }
            // Each time line appears only when its scheduled time exists; a missing real time is
            // passed as 0, which TimeLine reads as none.
            stop.arrivoTeorico?.let {
                TimeLine(
                    label = stringResource(R.string.arrival_short),
                    sdf = sdf,
                    schedMillis = it,
                    realMillis = stop.arrivoReale ?: 0L,
                    delay = delay,
                    reached = reached.arrived,
                )
            }
            stop.partenzaTeorica?.let {
                TimeLine(
                    label = stringResource(R.string.departure_short),
                    sdf = sdf,
                    schedMillis = it,
                    realMillis = stop.partenzaReale ?: 0L,
                    delay = delay,
                    reached = reached.departed,
                )
            }
        }
    }
}

/**
 * A scheduled time; beside it the real time once reached (realMillis 0 = none), or the
 * estimate from the current delay while ahead, when it differs from the scheduled one.
 */
@Composable
fun TimeLine(
    label: String,
    sdf: SimpleDateFormat,
    schedMillis: Long,
    realMillis: Long,
    delay: Int,
    reached: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ", color = C.muted, fontSize = 12.sp)
        val sched = sdf.format(Date(schedMillis))
        Text(sched, color = C.text, fontSize = 13.sp)
        // A reached time shows its real time, an unreached one the schedule plus the delay,
        // otherwise nothing. E.g. scheduled 10:00 with delay 3, not reached, gives 10:03 in red
        // italics; reached with a real 09:58 gives 09:58 in green bold.
        val shown = when {
            reached && realMillis > 0 -> realMillis
            !reached && delay != 0 -> schedMillis + delay * 60_000L
            else -> 0L
        }
        // The check compares formatted text, so a real time within the scheduled minute, or a
        // delay of 0, adds nothing beside the schedule.
        if (shown > 0 && sdf.format(Date(shown)) != sched) {
            Text(
                "  → ${sdf.format(Date(shown))}",
                color = if (shown > schedMillis) C.red else C.green,
                fontSize = 13.sp,
                fontWeight = if (reached) FontWeight.Bold else FontWeight.Normal,
                fontStyle = if (reached) FontStyle.Normal else FontStyle.Italic,
            )
        }
    }
}
