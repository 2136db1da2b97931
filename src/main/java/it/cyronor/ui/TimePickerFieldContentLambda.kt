/*
 * Renders the body of the time-selection dialog in two stages. The classId 0 instance draws a
 * rounded card and runs a classId 1 instance inside it. That inner instance lays out a title, the
 * TimePicker bound to pickerState and two buttons. Dismiss hides the dialog through showDialog.
 * Confirm passes pickerState to onTimeSet and then hides it, so all three constructor values are
 * shared down to the buttons.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package it.cyronor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R
import kotlin.jvm.internal.Lambda

/**
 * Content of the time picker dialog: classId 0 draws the card surface,
 * any other classId draws the title, the picker and the dismiss/confirm buttons.
 */
class TimePickerFieldContentLambda(
  val pickerState: TimePickerState,
  val onTimeSet: (TimePickerState) -> Unit,
  val showDialog: MutableState<Boolean>,
  val classId: Int
) : Lambda<Unit>(2) {
  @Composable
  operator fun invoke() {
    when (classId) {
      0 ->
        Surface(
          shape = RoundedCornerShape(16.dp),
          color = C.card,
        ) {
          // Builds a fresh instance with the same captured values and id 1. Any non-zero id would
          // reach the same else branch.
          TimePickerFieldContentLambda(pickerState, onTimeSet, showDialog, 1).invoke()
        }
      else -> {
        Column(
          modifier = Modifier.padding(20.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text(
            text = stringResource(R.string.select_time),
            modifier = Modifier.padding(bottom = 12.dp),
            color = C.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
          )
          // The picker writes the user's hour and minute into pickerState, which confirm later
          // hands to onTimeSet.
          TimePicker(state = pickerState)
          Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
          ) {
            val dismiss: () -> Unit
            // Remembered with no keys, so the first toggle instance is kept across recompositions.
            dismiss = remember { TimePickerDialogToggleLambda(showDialog, 4) }
            TextButton(onClick = dismiss, content = cancelButtonContent)
            // Recreated only when pickerState or onTimeSet changes. Otherwise the remembered
            // instance is reused.
            val confirm: () -> Unit =
              remember(pickerState, onTimeSet) {
                TimePickerFieldConfirmLambda(pickerState, onTimeSet, showDialog)
              }
            TextButton(onClick = confirm, content = okButtonContent)
          }
        }
      }
    }
  }
}
