/*
 * Draws a train card inside the caller's Column in three rows: a header, then a route section,
 * then a status row. The null checks on departure and arrival choose the route mode. When both
 * pairs are present it draws a timeline of endpoints and connectors, with an optional transfer
 * stop in the middle. When either is missing, a one-line destination and the scheduled time are
 * shown instead. Colors come from C, text from string resources, and the operator tag from
 * Operatori.NOMI keyed by the train's codiceCliente.
 */
package it.cyronor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R
import it.cyronor.api.Operatori
import it.cyronor.api.ViaggiaTrenoApi

/**
 * Content of a train card.
 * Renders the header, the timeline with an optional transfer point, and status info.
 */
@Composable
fun ColumnScope.TrainCardContent(
    departure: Pair<String, String>?,
    arrival: Pair<String, String>?,
    isCancelled: Boolean,
    dest: String,
    label: String,
    platform: String?,
    train: ViaggiaTrenoApi.StationTrain,
    delayText: String,
    delayCol: Color,
    transfer: TransferPoint?,
    schedTime: String,
    realTime: String?,
    isPartialCancel: Boolean,
    currentLocation: String?,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Train header: label + platform + operator + delay
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The cross mark and red label mark only a full cancellation; isPartialCancel is shown
            // separately in the status row.
            if (isCancelled) {
                Text("❌ ", color = C.red, fontSize = 13.sp)
            }
            Text(
                text = label,
                color = if (isCancelled) C.red else C.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            if (platform != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.platform_short, platform),
                    color = C.accent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .background(C.accent.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
            // The operator tag appears only when codiceCliente has an entry in Operatori.NOMI, so
            // an unknown or missing code simply leaves the tag out.
            val opName = Operatori.NOMI[train.codiceCliente]
            if (opName != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = opName,
                    color = C.muted,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .background(C.muted.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
            // The weighted spacer takes all leftover width in the Row, pushing the delay text to
            // the right edge whatever tags precede it.
            Spacer(Modifier.weight(1f))
            Text(delayText, color = delayCol, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        // Timeline
        if (departure == null || arrival == null) {
            // This line stands in for the timeline whenever either endpoint is missing, so a card
            // with a departure but no arrival still shows only dest. One line with an ellipsis
            // keeps long names from growing the card.
            Text(
                text = dest,
                color = if (isCancelled) C.red.copy(alpha = 0.6f) else C.muted,
                fontSize = 13.sp,
                textDecoration = if (isCancelled) TextDecoration.LineThrough else null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Each pair's first and second values go to TimelineEndpoint unchanged, with only the
        // departure flagged as origin.
        if (departure != null && arrival != null) {
            // One color is shared by both endpoints and the transfer station, so a cancelled
            // train's whole route is dimmed red.
            val textColor = if (isCancelled) C.red.copy(alpha = 0.6f) else C.text
            TimelineEndpoint(departure.first, departure.second, isOrigin = true, textColor = textColor)
            TimelineConnector(C.border)

            // With a transfer the order is endpoint, connector, transfer row, connector, endpoint;
            // without one, a single connector joins the endpoints.
            if (transfer != null) {
                Row(verticalAlignment = Alignment.Top) {
                    // The icon box takes its size from TIMELINE_MARKER_SIZE, so its width changes
                    // with that constant.
                    Box(Modifier.size(TIMELINE_MARKER_SIZE), contentAlignment = Alignment.Center) {
                        Text("🔄", fontSize = 10.sp)
                    }
                    Spacer(Modifier.width(4.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(transfer.stationName, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // Example: arrivalTime "10:15", departureTime "10:32" and connectingTrain
                        // "RV 2345" render as "10:15 → 10:32 · RV 2345".
                        Text(
                            "${transfer.arrivalTime} → ${transfer.departureTime} · ${transfer.connectingTrain}",
                            color = C.accent,
                            fontSize = 11.sp,
                        )
                    }
                }
                TimelineConnector(C.border)
            }

            TimelineEndpoint(arrival.first, arrival.second, isOrigin = false, textColor = textColor)
        }

        // Schedule info & status
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The scheduled time appears only in the no-timeline mode, under the same condition as
            // the destination line above.
            if (departure == null || arrival == null) {
                Text(
                    text = "⏰ $schedTime",
                    color = if (isCancelled) C.red.copy(alpha = 0.6f) else C.text,
                    fontSize = 13.sp,
                )
                // The comparison is on the strings. With schedTime "08:10" and realTime "08:17"
                // the row reads "⏰ 08:10 → 08:17", and the arrow part is in delayCol. Equal or
                // null real times show only the scheduled time.
                if (realTime != null && realTime != schedTime) {
                    Spacer(Modifier.width(6.dp))
                    Text("→ $realTime", color = delayCol, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The partial-cancellation label is hidden for a fully cancelled train, so the two
            // states never appear together.
            if (isPartialCancel && !isCancelled) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.partially_cancelled_short),
                    color = C.orange,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The location tag is right-aligned by the weighted spacer. It uses last_seen_at with
            // currentLocation when that is known, and the generic in_station text otherwise.
            if (train.inStazione) {
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (currentLocation != null) {
                        stringResource(R.string.last_seen_at, currentLocation)
                    } else {
                        stringResource(R.string.in_station)
                    },
                    color = C.green,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
