/*
 * Renders one station board train as a clickable card. TrainCard works out whether the row is an
 * arrival or a departure, then picks the label, the far-end station, the platform, the times and
 * the delay text and colour for that side. It hands all of these to TrainCardContent. delayText
 * and delayColor turn the delay minutes into a label and a colour. TimelineEndpoint and
 * TimelineConnector draw the dot-and-line timeline and line up on TIMELINE_MARKER_SIZE.
 */
package it.cyronor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi.StationTrain

/** Width of the marker column of the card timeline. */
val TIMELINE_MARKER_SIZE = 16.dp

/** Where a connection changes train: name, arrival and departure time there, and the train taken. */
data class TransferPoint(
    val stationName: String,
    val arrivalTime: String,
    val departureTime: String,
    val connectingTrain: String
)

/**
 * For example, 5 gives "+5'", -3 gives "-3'" and 0 gives the on-time string; a negative value
 * already carries its minus sign.
 */
@Composable
internal fun delayText(minutes: Int): String =
    if (minutes > 0) "+$minutes'" else if (minutes < 0) "$minutes'" else stringResource(R.string.on_time)

/**
 * Thresholds are exclusive: 7 minutes gives C.red, 5 or 3 give C.orange, and 0 or any negative
 * value gives C.green.
 */
internal fun delayColor(minutes: Int): Color = when {
    minutes > 5 -> C.red
    minutes > 0 -> C.orange
    else -> C.green
}

/**
 * One train of the station board. primaryRow and secondaryRow are the (time, station) ends of
 * the timeline shown when a destination is chosen; without them the card shows the train's
 * destination (or origin, on the arrivals board) and its time.
 */
@Composable
fun TrainCard(
    train: StationTrain,
    primaryRow: Pair<String, String>?,
    secondaryRow: Pair<String, String>?,
    transferPoint: TransferPoint?,
    inStazioneInfo: String?,
    onClick: () -> Unit
) {
    // An arrivals board row has no departure time at this station.
    val isArrival = train.compOrarioPartenza == null && train.compOrarioArrivo != null
    // Null parts are dropped and the category is trimmed, so category " RV " and number 2101 give
    // "RV 2101", and a missing category gives just the number.
    val label = listOfNotNull(train.categoriaDescrizione?.trim(), train.numeroTreno).joinToString(" ")
    val dest = if (isArrival) {
        // On the arrivals board the card names where the train came from instead of where it is
        // going; a missing name becomes "—".
        stringResource(R.string.from_origin, train.origine ?: "—")
    } else {
        train.destinazione ?: "—"
    }
    // A blank actual platform falls back to the scheduled one, and an all-blank result becomes
    // null. For example, actual " " and scheduled "3 " give "3".
    val platform = (if (isArrival) {
        train.binarioEffettivoArrivoDescrizione?.takeIf { it.isNotBlank() }
            ?: train.binarioProgrammatoArrivoDescrizione
    } else {
        train.binarioEffettivoPartenzaDescrizione?.takeIf { it.isNotBlank() }
            ?: train.binarioProgrammatoPartenzaDescrizione
    })?.trim()?.takeIf { it.isNotEmpty() }
    // Only the values 1 and 2 set these flags; any other value leaves both false.
    val isCancelled = train.provvedimento == 1
    val isPartialCancel = train.provvedimento == 2
    // A value of 1 replaces the delay text and colour whatever ritardo holds.
    val delayLabel = if (isCancelled) stringResource(R.string.cancelled_short) else delayText(train.ritardo)
    val delayCol = if (isCancelled) C.red else delayColor(train.ritardo)
    // The scheduled time falls back to "—", but the actual time is passed on even when null.
    val schedTime = (if (isArrival) train.compOrarioArrivo else train.compOrarioPartenza) ?: "—"
    val realTime = if (isArrival) {
        train.compOrarioArrivoZeroEffettivo
    } else {
        train.compOrarioPartenzaZeroEffettivo
    }

    // The whole card is one click target; onClick is not split across its parts.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = C.card),
        border = BorderStroke(1.dp, C.border),
    ) {
        // primaryRow and secondaryRow become the departure and arrival ends, and inStazioneInfo
        // becomes currentLocation.
        TrainCardContent(
            departure = primaryRow,
            arrival = secondaryRow,
            isCancelled = isCancelled,
            dest = dest,
            label = label,
            platform = platform,
            train = train,
            delayText = delayLabel,
            delayCol = delayCol,
            transfer = transferPoint,
            schedTime = schedTime,
            realTime = realTime,
            isPartialCancel = isPartialCancel,
            currentLocation = inStazioneInfo,
        )
    }
}

/** One end of the card timeline: a dot (filled at the origin), the time and the station. */
@Composable
fun TimelineEndpoint(time: String, station: String, isOrigin: Boolean, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 10dp dot is centred in a TIMELINE_MARKER_SIZE box, so the dots line up with
        // TimelineConnector's line.
        Box(Modifier.size(TIMELINE_MARKER_SIZE), contentAlignment = Alignment.Center) {
            val dot = Modifier.size(10.dp)
            Box(
                modifier = if (isOrigin) {
                    dot.background(C.accent, CircleShape)
                } else {
                    dot.border(2.dp, C.accent, CircleShape)
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(time, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // A long station name is cut to one line with an ellipsis, so the time stays visible.
        Text(station, color = textColor, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The vertical segment between two points of the card timeline. */
@Composable
fun TimelineConnector(color: Color) {
    Box(
        Modifier.padding(start = TIMELINE_MARKER_SIZE / 2 - 1.dp).width(2.dp).height(12.dp).background(color)
    )
}
