/*
 * Provides small shared pieces of the screens: Rome-time helpers for dates and minutes of the day,
 * a tab button, suggestion rows, the board-time picker, the text-size menu and the message bar.
 * The time helpers all go through romeCalendar, so a picked or shown time is read in Europe/Rome
 * whatever the device zone is. todayAt builds the Date that TimePickerField hands to onTimeSet.
 * The picker and the menu keep their open flag in a remembered MutableState passed to their toggle
 * lambdas. Colours are read from C during composition, so they follow its dark setting.
 */
package it.cyronor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import it.cyronor.R
import it.cyronor.api.ViaggiaTrenoApi.StationSuggestion
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import it.cyronor.api.ROME
import it.cyronor.viewmodel.FontSizeOption
import it.cyronor.viewmodel.UiMessage
import java.util.Calendar
import java.util.Date

/**
 * Each call returns a new calendar, so callers may change its fields freely; the default moment is
 * now.
 */
internal fun romeCalendar(at: Date = Date()): Calendar = Calendar.getInstance(ROME).apply { time = at }

/** Today at hour:minute, Europe/Rome. */
internal fun todayAt(hour: Int, minute: Int): Date = romeCalendar().apply {
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/**
 * Example: 14:35 in Rome gives 875. That value turns back into the same wall-clock time through
 * todayAt(it / 60, it % 60).
 */
internal fun minuteOfDay(millis: Long): Int =
    romeCalendar(Date(millis)).let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

/** A tab of a two-way switch: filled with the accent colour when active. */
@Composable
fun TabButton(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Active tabs get an accent fill with card-coloured text and an accent border; inactive tabs
    // are transparent with muted text and the plain border colour.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, if (active) C.accent else C.border),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (active) C.accent else Color.Transparent,
            contentColor = if (active) C.card else C.muted,
        ),
    ) {
        with(TabButtonContent(0, text)) { Content() }
    }
}

/**
 * A full-width tappable row; isDestination only changes the leading glyph.
 */
@Composable
fun StationSuggestionItem(
    suggestion: StationSuggestion,
    isDestination: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (isDestination) "🏁" else "🚉", fontSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        // A long station name is kept to one line and ends in an ellipsis.
        Text(
            text = suggestion.name,
            color = C.text,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun TrainSuggestionItem(suggestion: TrainSuggestion, onClick: () -> Unit) {
    // The train number is shown bold, with the suggestion's label under it on at most two lines.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🚆", fontSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(suggestion.number, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                text = suggestion.label,
                color = C.muted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The board time: a button with the picked time (or "now") that opens the picker dialog, and
 * beside it, while a time is picked, the reset to now. A picked time is today in Europe/Rome.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerField(current: Date?, onTimeSet: (Date?) -> Unit) {
    // Remembered across recompositions and closed at first; it controls whether the dialog is
    // composed.
    val showDialog = remember { mutableStateOf(false) }
    // A null time shows the "now" string resource instead of a clock time.
    val text = if (current != null) hhmm().format(current) else stringResource(R.string.time_now)
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = remember { TimePickerDialogToggleLambda(showDialog, 1) }) {
            with(TabButtonContent(2, text)) { Content() }
        }
        // The reset button exists only while a time is picked.
        if (current != null) {
            IconButton(
                onClick = TimePickerTimeSetLambda(0, onTimeSet as (Any?) -> Unit),
                content = resetToNowIcon,
            )
        }
    }
    if (showDialog.value) {
        // The picker state sits inside the if, so it leaves composition when the dialog closes;
        // each opening therefore seeds it again from the current time, or from now, read in Rome
        // time.
        val seed = romeCalendar(current ?: Date())
        val pickerState = rememberTimePickerState(
            initialHour = seed.get(Calendar.HOUR_OF_DAY),
            initialMinute = seed.get(Calendar.MINUTE),
            is24Hour = true,
        )
        // Remembered per onTimeSet, so a new callback builds a new converter. It always yields
        // today's date at the picked hour and minute, with seconds and millis set to zero.
        val converter: (TimePickerState) -> Unit = remember(onTimeSet) {
            { s: TimePickerState -> onTimeSet(todayAt(s.hour, s.minute)) }
        }
        Dialog(onDismissRequest = remember { TimePickerDialogToggleLambda(showDialog, 0) }) {
            TimePickerFieldContentLambda(pickerState, converter, showDialog, 0)()
        }
    }
}

/** "Aa" button opening the menu of text sizes. */
@Composable
fun FontSizeButton(current: FontSizeOption, onSelect: (FontSizeOption) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = remember { TimePickerDialogToggleLambda(expanded, 3) }, content = textSizeGlyph)
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = remember { TimePickerDialogToggleLambda(expanded, 2) },
        ) {
            // The DropdownMenu's ColumnScope is passed to the menu content builder.
            FontSizeButtonMenuContent(onSelect, current, expanded)(this)
        }
    }
}

/** A message of the view model; a tap dismisses it. */
@Composable
fun MessageBar(message: UiMessage, onDismiss: () -> Unit) {
    // Only the info_past_time_tomorrow message uses the accent colour; every other message is red.
    val color = if (message.resId == R.string.info_past_time_tomorrow) C.accent else C.red
    // The first padding is an outer margin left untinted. The background and the tap area cover
    // the inner padding but not that margin.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .clickable(onClick = onDismiss)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null arguments become "" so the resource's format gets a string for each placeholder.
        val args = message.args.map { it ?: "" }.toTypedArray()
        Text(
            text = stringResource(message.resId, *args),
            color = color,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // The ✕ is only a glyph; a tap anywhere on the row calls onDismiss.
        Text("✕", color = C.muted, fontSize = 14.sp)
    }
}
